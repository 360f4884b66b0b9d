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

    private void requestLocationPermissions() {
        if (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                ((android.os.Build.VERSION.SDK_INT >= 33) &&
                        (androidx.core.content.a_2.a(s(),
                                android.Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED))
            ) {
            // Attempt a simple permission request:
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                androidx.core.app.a_2.o(s(), locationNotificationPermissions, 1);
            } else if (android.os.Build.VERSION.SDK_INT >= 30) {
                androidx.core.app.a_2.o(s(), foregroundLocationPermissions, 1);
            } else {
                androidx.core.app.a_2.o(s(), allLocationPermissions, 1);
            }
        } else if (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.a_2.o(s(), backgroundLocationPermissions, 1);
        }
    }

    private void showNextFragment() {
        androidx.fragment.app.u_2 trans = null;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                trans =
                        M()
                                .l()
                                .o(org.talravo.mat2.R.id.container, new BackgroundPermissionFragment(), "ErrFragment2");
            } else {
                trans =
                        M()
                                .l()
                                .o(org.talravo.mat2.R.id.container, new MapFragment(), "MainFragment");
            }
        } else {
            trans =
                    M()
                            .l()
                            .o(org.talravo.mat2.R.id.container, new MapFragment(), "MainFragment");
        }
        trans.g();
    }

    @Override
    public void P0() {
        super.P0();
        if (
                (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) ||
                        (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)) {
            // Stay here until the permissions are granted:
        } else {
            showNextFragment();
        }
    }

    @Override
    public void R0() {
        super.R0();
        Button ok = a0().findViewById(org.talravo.mat2.R.id.button2);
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
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        if (x() != null) {
            mParam1 = x().getString("param1");
            mParam2 = x().getString("param2");
        }
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(org.talravo.mat2.R.layout.fragment_err, container, false);
    }
}
