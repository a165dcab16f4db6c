package uk.co.garnolia.garnolia.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Badges;
import uk.co.garnolia.garnolia.data.orm.models.Motd;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.ui.categories.fragments.BaseCategoryListFragment;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.connections.ConnectionsActivity;
import uk.co.garnolia.garnolia.ui.payments.results.PaymentsActivity;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.view.MenuItemView;

public class HomeActivity extends CommonActivityParent implements View.OnClickListener {
    /** The drawer's category entries; category n is at index n - 1. */
    private static final int[] CATEGORY_MENU_IDS = {R.id.menuEmail, R.id.menuSms, R.id.menuForms, R.id.menuEvents,
            R.id.menuParentsEvening, R.id.menuAbsences, R.id.menuStarred, R.id.menuDeleted};

    private DrawerLayout mDrawerLayout;
    private TextView mMotd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mMotd = (TextView) findViewById(R.id.motd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_menu_24dp);

        for (int id : CATEGORY_MENU_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.menuPayments).setOnClickListener(this);
        findViewById(R.id.menuConnections).setOnClickListener(this);
        findViewById(R.id.menuPin).setOnClickListener(this);
        findViewById(R.id.menuLogout).setOnClickListener(this);

        if (savedInstanceState == null && sCategory < 1) {
            openCategory(1, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        LoginInteractor.getBadgesAndMotd();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A jump to a category and its items, handed in by the splash (from a notification)
        if (sCategory >= 1 && sCategory <= 8) {
            openCategory(sCategory, sItem);
        }
        sCategory = -1;
        sItem = null;
    }

    private void openCategory(int category, String[] items) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, BaseCategoryListFragment.getCategoryFragment(category, items))
                .commit();
    }

    public void notifySelectedCategoryChanged(int category) {
        for (int i = 0; i < CATEGORY_MENU_IDS.length; i++) {
            findViewById(CATEGORY_MENU_IDS[i]).setSelected(i == category - 1);
        }
    }

    public void onEventMainThread(LoginInteractor.MessageOfTheDayRetrievedEvent event) {
        Badges badges = event.getBadges();
        if (badges != null) {
            int[] counts = {badges.getEmail(), badges.getSms(), badges.getForms(), badges.getEvents(), badges.getParentsEvening()};
            for (int i = 0; i < counts.length; i++) {
                ((MenuItemView) findViewById(CATEGORY_MENU_IDS[i])).setCount(counts[i]);
            }
        }
        Motd motd = event.getMessageOfTheDay();
        if (motd != null && "1".equals(motd.getActive())) {
            mMotd.setText(Html.fromHtml("<b>" + motd.getTitle() + "</b><br/>" + motd.getMsg()));
            mMotd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        for (int i = 0; i < CATEGORY_MENU_IDS.length; i++) {
            if (view.getId() == CATEGORY_MENU_IDS[i]) {
                openCategory(i + 1, null);
                return;
            }
        }
        switch (view.getId()) {
            case R.id.menuPayments:
                startActivity(new Intent(this, PaymentsActivity.class));
                break;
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

    /** Lets the category shown handle back first: it leaves its selection mode. */
    private boolean isBackHandledByCategory() {
        LoggingFragment fragment = (LoggingFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment != null && fragment.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!isBackHandledByCategory()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isBackHandledByCategory()) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
