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

    private void openAppSettings() {
        String uri = "package:" + s().getPackageName();
        Intent i = new Intent (
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse (uri));
        N1(i);
    }

    private void requestBackgroundPermission() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.a_2.o(s(), backgroundPermissions, 1);
            } else {
                // Continue to next fragment:
                showMainFragment();
            }
        }
    }

    private void showMainFragment() {
        M()
                .l()
                .o(org.talravo.mat2.R.id.container, new MapFragment(), "MainFragment")
                .g();
    }

    @Override
    public void P0() {
        super.P0();
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            if (androidx.core.content.a_2.a(s(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Stay here until the permission is granted:
            } else {
                // Go to the next fragment:
                showMainFragment();
            }
        } else {
            showMainFragment();
        }
    }

    @Override
    public void R0() {
        super.R0();
        Button ok = a0().findViewById(org.talravo.mat2.R.id.button2);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestBackgroundPermission();
            }
        });
        Button settings = a0().findViewById(org.talravo.mat2.R.id.button4);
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
        return inflater.inflate(org.talravo.mat2.R.layout.fragment_err2, container, false);
    }
}
