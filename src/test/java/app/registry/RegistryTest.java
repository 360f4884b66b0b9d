/*
 * Builds a Firebase ComponentRuntime from the app Context, ComponentInfoProvider's component and
 * any components given, then checks the text that ComponentInfo.describe returns: name/version
 * pairs separated by spaces, empty when none are given, with CameraState's entries last.
 */
package app.registry;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
    private static ComponentInfo resolve(Component<?>... refs) {
        // Runnable::run runs the runtime's initialisation on the calling thread.
        ComponentRuntime.Builder b = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(RuntimeEnvironment.getApplication(), Context.class))
                .addComponent(ComponentInfoProvider.component());
        for (Component<?> c : refs) {
            b.addComponent(c);
        }
        return b.build().get(ComponentInfo.class);
    }

    @Test
    public void componentsResolveToNameVersionPairs() {
        ComponentInfo info = resolve(ComponentFactory.ofFileCopy("fire-core", "20.1"),
                ComponentFactory.ofUriPath("fire-app", c -> ((Context) c).getPackageName()));
        // The two sides are compared as sets, so the order of the two injected pairs is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1", "fire-app/org.talravo.mat2")),
                new HashSet<>(Arrays.asList(info.describe().split(" ", -1))));
        assertEquals("", resolve().describe());
        assertTrue(VersionProvider.getVersion().matches("\\d+\\.\\d+\\.\\d+"));

        // The camera state's components follow the injected ones.
        info = resolve(ComponentFactory.ofFileCopy("a", "1"));
        ComponentRef extra = ComponentRef.create("kotlin", "1.9");
        CameraState.getInstance().getComponents().add(extra);
        // The finally removes the entry because CameraState is process-wide; the last check shows
        // that describe reads the set again on each call.
        try {
            assertEquals("a/1 kotlin/1.9", info.describe());
        } finally {
            CameraState.getInstance().getComponents().remove(extra);
        }
        assertEquals("a/1", info.describe());
    }
}
