/*
 * First permission screen. Its button asks for fine and coarse location, and on API 33 and later
 * for notifications too. onResume moves on once fine and coarse location are both granted: to
 * BackgroundPermissionFragment on API 30 and later if background location is still missing,
 * otherwise to MapFragment. Below API 30, background location is asked for in the same dialog as
 * foreground location.
 */
package app.tracks;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class PermissionCheckFragment extends Fragment {
    private String mParam1;
    private String mParam2;

    final static String[] allLocationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };

    /**
     * Used on API 33 and later, where posting notifications is a runtime permission.
     */
    final static String[] locationNotificationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS,
    };

    final static String[] foregroundLocationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    final static String[] backgroundLocationPermissions = {
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };

    /**
     * Works in two stages. While fine, coarse or (on API 33 and later) notification access is
     * missing, it asks for those. On API 30 and later background location is left out, because the
     * system requires it to be asked for on its own. A later tap, once those are granted, asks for
     * background location alone. Results go to the activity with request code 1.
     */
    private void requestLocationPermissions() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                ((android.os.Build.VERSION.SDK_INT >= 33) &&
                        (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                                android.Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED))
            ) {
            // Attempt a simple permission request:
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), locationNotificationPermissions, 1);
            } else if (android.os.Build.VERSION.SDK_INT >= 30) {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), foregroundLocationPermissions, 1);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), allLocationPermissions, 1);
            }
        } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), backgroundLocationPermissions, 1);
        }
    }

    /**
     * Every branch assigns trans, so the commit always runs. Replace without a back stack means
     * Back never returns to this screen.
     */
    private void showNextFragment() {
        androidx.fragment.app.FragmentTransaction trans = null;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                trans =
                        getParentFragmentManager()
                                .beginTransaction()
                                .replace(org.talravo.mat2.R.id.container, new BackgroundPermissionFragment(), "ErrFragment2");
            } else {
                trans =
                        getParentFragmentManager()
                                .beginTransaction()
                                .replace(org.talravo.mat2.R.id.container, new MapFragment(), "MainFragment");
            }
        } else {
            trans =
                    getParentFragmentManager()
                            .beginTransaction()
                            .replace(org.talravo.mat2.R.id.container, new MapFragment(), "MainFragment");
        }
        trans.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only fine and coarse location gate the move, so a refused notification permission does
        // not keep the user here.
        if (
                (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) ||
                        (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)) {
            // Stay here until the permissions are granted:
        } else {
            showNextFragment();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // button2 must exist in the fragment_err layout, or setOnClickListener fails on null.
        Button ok = getView().findViewById(org.talravo.mat2.R.id.button2);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestLocationPermissions();
            }
        });
    }

    public PermissionCheckFragment() {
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
        return inflater.inflate(org.talravo.mat2.R.layout.fragment_err, container, false);
    }
}
