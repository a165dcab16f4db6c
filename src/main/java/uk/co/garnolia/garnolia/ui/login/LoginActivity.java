package uk.co.garnolia.garnolia.ui.login;

import android.os.Bundle;
import android.widget.EditText;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;

public class LoginActivity extends CommonActivityParent {
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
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
