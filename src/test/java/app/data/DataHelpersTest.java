/*
 * Checks TileProjection's pixel math and tile bounds, BoundingBox.contains, and that ZipUtil.unzip
 * writes nothing outside its target folder.
 */
package app.data;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void tileProjectionAndBounds() {
        TileProjection.Point p = new TileProjection.Point(0, 0);
        // With every tile number 0, one 256-pixel tile covers the world, so latitude 0, longitude
        // 0 lands at its centre.
        new TileProjection(256, 0, 0, 0).projectToTile(0, 0, p);
        assertEquals(128, p.x, 1e-9);
        assertEquals(128, p.y, 1e-9);
        TileProjection tile = new TileProjection(256, 2, 1, 2);
        // This tile spans longitudes 0 to 90 and latitudes 0 to 66.5133, so longitude 45 gives x
        // 128, and latitude 0, its south edge, gives y 256.
        tile.projectToTile(0, 45, p);
        assertEquals(128, p.x, 1e-9);
        assertEquals(256, p.y, 1e-9);
        LatLngBounds b = tile.getBounds();
        assertEquals(0, b.southwest.latitude, 1e-9);
        assertEquals(0, b.southwest.longitude, 1e-9);
        assertEquals(66.5133, b.northeast.latitude, 1e-4);
        assertEquals(90, b.northeast.longitude, 1e-9);
        // As MapFragment fills it: x west/east, y north/south; contains(lat, lng), edges outside.
        BoundingBox box = new BoundingBox();
        box.minX = 139;
        box.maxX = 140;
        box.minY = 36;
        box.maxY = 35;
        assertTrue(box.contains(35.5, 139.5));
        assertFalse(box.contains(35.5, 140.5));
        assertFalse(box.contains(35, 139.5));
    }

    @Test
    public void unzipKeepsEntriesInsideTheTarget() throws Exception {
        File dest = tmp.newFolder("out");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // "../out2/x.txt" leaves the target for a sibling whose name starts with "out", which
            // a plain string-prefix check would let through.
            for (String name : new String[]{"db/", "db/area3.db", "imgs/p.jpg", "../evil.txt", "../out2/x.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                // Each file holds its own name, so reading it back shows which entry landed where.
                z.write(name.endsWith("/") ? new byte[0] : name.getBytes("UTF-8"));
            }
        }
        // The call gives null even with the two escaping entries present, and the entries inside
        // the target are still written.
        assertNull(ZipUtil.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest.getPath()));
        assertEquals("db/area3.db", read(new File(dest, "db/area3.db")));
        assertEquals("imgs/p.jpg", read(new File(dest, "imgs/p.jpg")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "out2").exists());
    }
}
