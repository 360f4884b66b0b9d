/*
 * Shows a screen that asks for background location access on API 30 and later, then replaces
 * itself with the map once that access is granted. onStart wires two buttons: one asks for
 * ACCESS_BACKGROUND_LOCATION through the host activity, the other opens the system page for this
 * app's settings. onResume checks the permission again each time the fragment returns to the
 * front, for example after the dialog or the settings page closes. It moves on as soon as the
 * permission is held, and at once below API 30.
 */
package app.tracks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class BackgroundPermissionFragment extends Fragment {
    private String mParam1;
    private String mParam2;

    /**
     * Only backgroundPermissions is passed to a request here; the other two arrays are listed
     * alongside it.
     */
    final static String[] allRequiredPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };

    final static String[] foregroundPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    final static String[] backgroundPermissions = {
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };

    /**
     * Builds a "package:<this app>" URI so the settings screen opens on this app's detail page,
     * where the user can change its permissions by hand; onResume picks up any change when the
     * user comes back.
     */
    private void openAppSettings() {
        String uri = "package:" + getActivity().getPackageName();
        Intent i = new Intent (
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse (uri));
        startActivity(i);
    }

    /**
     * Below API 30 a tap does nothing. The request goes through the activity with code 1, so the
     * result reaches the activity's callback and not this fragment; the check in onResume is what
     * moves the flow on.
     */
    private void requestBackgroundPermission() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), backgroundPermissions, 1);
            } else {
                // Continue to next fragment:
                showMainFragment();
            }
        }
    }

    /**
     * Uses replace without adding to the back stack, so pressing Back from the map does not return
     * to this screen.
     */
    private void showMainFragment() {
        getParentFragmentManager()
                .beginTransaction()
                .replace(org.talravo.mat2.R.id.container, new MapFragment(), "MainFragment")
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 30 and later, only the background permission decides whether this screen stays
        // up.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Stay here until the permission is granted:
            } else {
                // Go to the next fragment:
                showMainFragment();
            }
        } else {
            // Below API 30 there is no separate background step here, so the map is shown straight
            // away.
            showMainFragment();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView() is set by this point because onCreateView returned the inflated layout;
        // button2 and button4 must exist in that layout or setOnClickListener fails on null.
        Button ok = getView().findViewById(org.talravo.mat2.R.id.button2);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestBackgroundPermission();
            }
        });
        Button settings = getView().findViewById(org.talravo.mat2.R.id.button4);
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    public BackgroundPermissionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional: with none supplied, both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(org.talravo.mat2.R.layout.fragment_err2, container, false);
    }
}
