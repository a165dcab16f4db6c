package uk.co.garnolia.garnolia.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.connections.ConnectionsActivity;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class HomeActivity extends CommonActivityParent implements View.OnClickListener {
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_menu_24dp);

        findViewById(R.id.menuConnections).setOnClickListener(this);
        findViewById(R.id.menuPin).setOnClickListener(this);
        findViewById(R.id.menuLogout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (view.getId()) {
            case R.id.menuConnections:
                Intent intent = new Intent(this, ConnectionsActivity.class);
                Bundle bundle = new Bundle();
                BundleUtils.addBooleanToBundle(bundle, true);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.menuPin:
                PinActivity.navigateToPin(this, null, true);
                break;
            case R.id.menuLogout:
                new PinActivity.LogoutProgressDialogExtension().show(getSupportFragmentManager(), "LogoutDialog");
                LoginInteractor.logout(getApplicationContext());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
