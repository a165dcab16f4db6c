package uk.co.garnolia.garnolia.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.gcm.GCMUtils;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.server.ConnectionsInteractor;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.UsernamePassword;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.connections.ConnectionsActivity;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.PinUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class LoginActivity extends CommonActivityParent {
    private static final int REQUEST_CONNECTIONS = 1;

    private EditText mUsername;
    private EditText mPassword;
    private UserAccount mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginInteractor.login(mUsername.getText().toString(), mPassword.getText().toString());
            }
        });
        findViewById(R.id.forgottenPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginInteractor.checkFmpEmailAddress(mUsername.getText().toString());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(LoginInteractor.LoginSucceededEvent event) {
        mAccount = event.getAccount();
        mAccount.setPassword(mPassword.getText().toString());
        final UserAccount account = mAccount;
        new DatabaseQueryRunnable(null) {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                ContextService.clearTable(UserAccount.class);
                ContextService.getUserAccountDao().createOrUpdate(account);
            }
        };
        ConnectionsInteractor.fetchConnectionsFromServer(mAccount);
    }

    public void onEventMainThread(ConnectionsInteractor.FetchConnectionsSuccessEvent event) {
        if (mAccount == null) {
            return;
        }
        if (event.getFlags().isContainsConnected() && !event.getFlags().isContainsPending()) {
            proceed();
        } else {
            Intent intent = new Intent(this, ConnectionsActivity.class);
            Bundle bundle = new Bundle();
            BundleUtils.addAccountToBundle(bundle, mAccount);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CONNECTIONS);
        }
    }

    public void onEventMainThread(LoginInteractor.CheckFMPEmailAddressSuccessEvent event) {
        ToastUtils.makeText(event.getMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONNECTIONS && resultCode == RESULT_OK) {
            proceed();
        }
    }

    private void proceed() {
        ContextService.setLoggedInUser(mAccount);
        UsernamePassword.saveToSharedPreferences(this, mUsername.getText().toString(), mPassword.getText().toString());
        try {
            GCMUtils.gcmRegistrationCheck();
            if (PinUtils.getPinState(this) == PinActivity.PIN_REGISTERED_DONT_USE_PIN) {
                startActivity(new Intent(this, HomeActivity.class));
            } else {
                PinActivity.navigateToPin(this, HomeActivity.class, false);
            }
            finish();
        } catch (ContextService.ServiceMissingException | NetworkUtils.NotLoggedInException e) {
            Log.e(e);
        }
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected boolean isPinProtected() {
        return false;
    }
}
