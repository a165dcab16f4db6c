/*
 * Shows a four-box PIN screen that either checks the saved PIN before a login continues, or
 * registers, changes or turns off the PIN. onCreate reads the PIN state from PinUtils and the
 * "from home page" flag from the intent, then picks the titles and which click handler the
 * floating next button gets. Each box takes one digit, and text watchers move focus between the
 * boxes and show or hide the button as the four-character entry fills or empties. navigateToPin
 * stores the activity to open afterwards in a static field, which navigateToNext starts and finish
 * clears. The action bar switch sets mTempState, which is saved across recreation and decides
 * whether the boxes or the "disabled" text are shown.
 */
package uk.co.garnolia.garnolia.ui.pin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.activity.BaseLoggingActivity;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;
import uk.co.garnolia.garnolia.ui.logout.LogoutProgressDialog;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.PinUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.animation.AnimationUtils;
import uk.co.garnolia.garnolia.utils.animation.BlankAnimationListener;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;
import uk.co.garnolia.garnolia.view.BackKeyEditText;

public class PinActivity extends CommonActivityParent
{

    /**
     * Values for mTempState, the switch position chosen on this screen; NULL means it has not been
     * set here yet, so the stored PIN state decides.
     */
    private static final int STATE_TEMP_NULL = -1;
    private static final int STATE_TEMP_CHECKED = 0;
    private static final int STATE_TEMP_UNCHECKED = 1;

    /**
     * Holds one of the PIN_* constants below, as returned by PinUtils.getPinState.
     */
    int mRegisterState;
    int mTempState = STATE_TEMP_NULL;

    /**
     * One character per box; getPin joins them in order 1 to 4.
     */
    BackKeyEditText mPin1, mPin2, mPin3, mPin4;

    boolean mFromHomePage;

    FloatingActionButton mNextButton;
    View mNextLabel;

    TextView mError;
    /**
     * Set when showFab's animation starts and cleared when hideFab's starts, so the watcher does
     * not restart the same animation on every keystroke.
     */
    boolean mAnimShowing;

    /**
     * Putting the cursor at the end means a new keystroke in a filled box gives two characters,
     * which GoToNextTextWatcher then splits across boxes.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            ((EditText)v).setSelection(((EditText)v).length());

        }
    };

    SwitchCompat mOnOffSwitch;
    View mPinContainer;
    View mPinDisabledText;

    /**
     * NOT_REGISTERED is a first-time user, REGISTERED_DONT_USE_PIN is a PIN that was set up but
     * switched off, and REGISTERED is a PIN that must be entered.
     */
    public static final int PIN_NOT_REGISTERED = -1;
    public static final int PIN_REGISTERED_DONT_USE_PIN = 0;
    public static final int PIN_REGISTERED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_enter);

        // Pick up Views from the layout
        mPinContainer = findViewById(R.id.pinEntryContainer);
        mPinDisabledText = findViewById(R.id.pinDisabledText);
        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader = (TextView) findViewById(R.id.subheader);
        mPin1 = (BackKeyEditText) findViewById(R.id.pin1);
        mPin2 = (BackKeyEditText) findViewById(R.id.pin2);
        mPin3 = (BackKeyEditText) findViewById(R.id.pin3);
        mPin4 = (BackKeyEditText) findViewById(R.id.pin4);
        mPin1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPin2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPin3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPin4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mNextButton = (FloatingActionButton) findViewById(R.id.next);
        mNextLabel = findViewById(R.id.nextLabel);
        mError = (TextView) findViewById(R.id.error);

        // These empty defaults stay in place if none of the branches below match, for example a
        // registered-but-unused PIN opened from the home page is handled by the second branch, but
        // nothing sets text otherwise.
        String pageTitle = "";
        String headerString = "";
        String subheaderString = "";
        int fabImage = R.drawable.ic_white_save_24dp;

        // Customisation by OEM token
        if (getResources().getBoolean(R.bool.oemApp))
        {
            ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.ic_app_icon_large);
            TextView schoolName = (TextView) findViewById(R.id.schoolName);
            if (getResources().getBoolean(R.bool.showLoginTitle))
                schoolName.setVisibility(View.VISIBLE);
        }

        // Reads the flag that navigateToPin writes into the extras.
        mFromHomePage = BundleUtils.getBooleanFromBundle(getIntent().getExtras());  // Check whether we came from the homepage menu

        // Check whether user is not logged in to garnolia
        try
        {
            // Throws NotLoggedInException when there is no session; the catch sends the user to
            // login and returns before any listener is attached.
            mRegisterState = PinUtils.getPinState(this);

            // Abort now if activity not opened from homepage (via menu) and the pin is registered but not in use
            if (!mFromHomePage && mRegisterState == PIN_REGISTERED_DONT_USE_PIN)
            {
                Log.e(getLoggingName(),"Ended up on PinActivity with no Pin Entry required?");
                finish();
            }
        }
        catch (NetworkUtils.NotLoggedInException e)
        {
            showLoggedOutAndNavigateToLogin();
            return;
        }

        // Set up the titles, etc based on whether it's 1st login, accessed from login page with login
        // already registered, or with the home page menu option
        if (mRegisterState == PIN_NOT_REGISTERED)
        {
            pageTitle = getResources().getString(R.string.registerPin);
            headerString = getResources().getString(R.string.enterAPinToProtectYourParentSessionsOnThisDevice);
            subheaderString = getResources().getString(R.string.disablePinWithTheToggleOnTheActionBar);
        }
        else if (mFromHomePage)
        {
            pageTitle = getResources().getString(R.string.setPin);
            headerString = getResources().getString(R.string.pleaseSetANewGarnoliaPin);
            subheaderString = getResources().getString(R.string.disablePinWithTheToggleOnTheActionBar);
        }
        else if (mRegisterState == PIN_REGISTERED) // Must be a login - PIN is registered & enabled
        {
            pageTitle = getResources().getString(R.string.pinProtected);
            headerString = getResources().getString(R.string.pleaseEnterYourGarnoLiaPin);
            subheaderString = getResources().getString(R.string.goBackToTheLoginScreenAndLoginAsNormalToResetYourPin);
            fabImage = R.drawable.ic_white_lock_open_24dp;
        }

        // Finally make all of the customisations we've prepared
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(pageTitle);
            // The Up arrow is shown only when the screen was opened from the menu, matching
            // onBackPressed, which just closes it in that case.
            getSupportActionBar().setDisplayHomeAsUpEnabled(mFromHomePage);
        }
        header.setText(headerString);
        subheader.setText(subheaderString);
        mNextButton.setImageResource(fabImage);

        // Boxes 2 to 4 get back-key listeners; box 1 has no earlier box to return to.
        mPin2.setOnBackKeyListener(new OnBackOnKeyListener(mPin1, mPin2));
        mPin3.setOnBackKeyListener(new OnBackOnKeyListener(mPin2, mPin3));
        mPin4.setOnBackKeyListener(new OnBackOnKeyListener(mPin3, mPin4));

        mPin1.setOnFocusChangeListener(onFocusChangeListener);
        mPin2.setOnFocusChangeListener(onFocusChangeListener);
        mPin3.setOnFocusChangeListener(onFocusChangeListener);
        mPin4.setOnFocusChangeListener(onFocusChangeListener);

        // Passing null at each end stops the chain: box 1 has no previous box and box 4 has no
        // next box.
        mPin1.addTextChangedListener(new GoToNextTextWatcher(null, mPin1, mPin2));
        mPin2.addTextChangedListener(new GoToNextTextWatcher(mPin1, mPin2, mPin3));
        mPin3.addTextChangedListener(new GoToNextTextWatcher(mPin2, mPin3, mPin4));
        mPin4.addTextChangedListener(new GoToNextTextWatcher(mPin3, mPin4, null));

        // Set up the "next" onClick handling
        // NB for normal login checks the pin *before* navigating forward/logging in
        if (mRegisterState == PIN_REGISTERED && !mFromHomePage)
        {
            mNextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (isInputValid())
                        {
                            String pin = getPin();
                            // A mismatch only shows an error, so the user can retry without a
                            // limit on attempts.
                            if (PinUtils.getSavedPin(PinActivity.this).equals(pin))
                            {
                                navigateToNext();
                            }
                            else
                            {
                                mError.setText(getResources().getString(R.string.incorrectPin));
                            }
                        }
                        else
                        {
                            mError.setText(getResources().getString(R.string.pinMustBeInTheFormOf4NumericDigits));
                        }
                    }
                    catch (NetworkUtils.NotLoggedInException e)
                    {
                        showLoggedOutAndNavigateToLogin();
                    }
                }
            });
        }
        else // not a normal login, pin is new or we are changing it
        {
            mNextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // mOnOffSwitch is created in onCreateOptionsMenu; switching it off saves
                        // REGISTERED_DONT_USE_PIN with a null PIN and skips any input check.
                        if (!mOnOffSwitch.isChecked()) // Disabling pin
                        {
                            PinUtils.setPinState(PinActivity.this, PIN_REGISTERED_DONT_USE_PIN, null);
                            navigateToNext();
                        }
                        else if (isInputValid()) // Enabled and valid input has been entered
                        {
                            String pin = getPin();
                            // Saves the four characters as the new PIN and marks it in use.
                            PinUtils.setPinState(PinActivity.this, PIN_REGISTERED, pin);
                            navigateToNext();
                        }
                        else
                        {
                            mError.setText(getResources().getString(R.string.pinMustBeInTheFormOf4NumericDigits));
                        }
                    }
                    catch (NetworkUtils.NotLoggedInException e)
                    {
                        showLoggedOutAndNavigateToLogin();
                    }
                }

            });
        }

        // Focus and restore saved state
        if (savedInstanceState == null) // Focus on the 1st edittext
        {
            mPin1.requestFocus();
        }
        else
        {
            mTempState = BundleUtils.getIntFromBundle(savedInstanceState);
        }

        // Hide the FAB at 1st - it animates in when a complete pin is entered (if we are in a state that lets us)
        mNextButton.setVisibility(View.GONE);
        mNextLabel.setVisibility(View.GONE);
        mNextButton.setEnabled(false);
        mAnimShowing=false;

        // Set initial visibility of the pin entry buttons & the "pin disabled" textview
        if (mTempState == STATE_TEMP_UNCHECKED ||
                mTempState == STATE_TEMP_NULL && mFromHomePage && mRegisterState == PIN_REGISTERED_DONT_USE_PIN  )
        {
            mPinContainer.setVisibility(View.GONE);
            mPinDisabledText.setVisibility(View.VISIBLE);
            showFab();
        }
        else
        {
            mPinContainer.setVisibility(View.VISIBLE);
            mPinDisabledText.setVisibility(View.GONE);
            // After recreation the boxes may already hold four characters, so the button is shown
            // without waiting for a keystroke.
            if (isInputValid())
                showFab();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the switch position is stored here; it is read back with
        // BundleUtils.getIntFromBundle in onCreate.
        BundleUtils.addIntToBundle(outState, mTempState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Show the pin toggle in the options menu if this is a new registration, or if user has opened
        // the home page handler
        if (mRegisterState == PIN_NOT_REGISTERED || mFromHomePage)
        {
            getMenuInflater().inflate(R.menu.pin_menu, menu);

            // Show the "Enabled" or "Disabled" text on the title bar
            MenuItem item = menu.findItem(R.id.onOff);

            final TextView switchText = (TextView) item.getActionView().findViewById(R.id.textView);
            mOnOffSwitch = (SwitchCompat) item.getActionView().findViewById(R.id.mySwitch);
            // a listener for when the switch is changed
            mOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // this method is called when the switch changes state
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    // b is the new checked state of the switch.
                    if (b)
                    {
                        mTempState = STATE_TEMP_CHECKED;
                        showEnabled();
                        switchText.setText(getResources().getString(R.string.enabled));
                        // When the PIN is enabled the button needs four characters, so it shows or
                        // hides according to what is already typed.
                        if (isInputValid())
                            showFab();
                        else
                            hideFab();

                    }
                    else
                    {
                        mTempState = STATE_TEMP_UNCHECKED;
                        showDisabled();
                        switchText.setText(getResources().getString(R.string.disabled));
                        showFab(); // Fab always shows if pin is disabled, it doesn't need input
                    }
                    // Clears any old "incorrect" or format message on every toggle.
                    mError.setText("");
                }
            });
            mOnOffSwitch.setSwitchPadding((int) ActivityUtils.getPixelsFromDP(this, 4));


            // Set the control to the correct enable/disable state
            if (mTempState == STATE_TEMP_UNCHECKED ||
                    mTempState == STATE_TEMP_NULL && mFromHomePage && mRegisterState == PIN_REGISTERED_DONT_USE_PIN  )
            {
                mOnOffSwitch.setChecked(false);
                switchText.setText(getResources().getString(R.string.disabled));
            }
            else
            {
                mOnOffSwitch.setChecked(true);
                switchText.setText(getResources().getString(R.string.enabled));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     *
     * @return True if all 4 digits have been entered. False otherwise
     */
    private boolean isInputValid()
    {
        // Only the combined length is checked; because the watcher splits a second character into
        // the next box, a length of 4 means every box holds one character.
        String text = getPin();
        return (text.length() == 4);
    }

    private String getPin()
    {
        return mPin1.getText().toString() + mPin2.getText().toString() + mPin3.getText().toString() + mPin4.getText().toString();
    }

    /**
     * Shows a reminder toast when the PIN is off; with no session the reminder is skipped and the
     * exception is only printed.
     */
    public static void showPinReminderIfEligible(Context activity)
    {
        try
        {
            if (!PinUtils.isPinTurnedOn(activity))
            {
                ToastUtils.makeText(R.string.usingAPinCanHelpToProtectThisFeature,
                        Toast.LENGTH_SHORT);
            }
        }
        catch (NetworkUtils.NotLoggedInException e)
        {
            //Don't bother!
            e.printStackTrace();
        }
    }

    // Activity to open once the PIN step is complete (may be null)
    private static Class sNavigateForwardToClass;

    /**
     * Present the PIN activity, and navigate to the next activity (the class provided, if != null)
     * when the PIN step is complete.
     * @param context Current context
     * @param navigateForwardToClass The next activity to which to navigate. NB This class needs to be an activity
     *                               and is started without any extras
     * @param fromHomePage - Whether it has been called from the home page
     */
    public static void navigateToPin(BaseLoggingActivity context, Class navigateForwardToClass, boolean fromHomePage)
    {
        if (context.isLoggingEnabled())
            Log.w(context.getLoggingName(), "navigateToPin()");

        // Overwrites any target left from an earlier call.
        sNavigateForwardToClass = navigateForwardToClass;

        Intent intent = new Intent(context, PinActivity.class);
        Bundle bundle = new Bundle();
        BundleUtils.addBooleanToBundle(bundle, fromHomePage);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void finish()
    {
        // Clearing on every finish stops a later launch from reusing an old target.
        sNavigateForwardToClass = null;
        super.finish();
    }

    private void navigateToNext()
    {
        try
        {
            // Records the current time in milliseconds through setLastOnPause before leaving; if
            // the service is missing the error is logged and navigation still goes ahead.
            PinUtils.setLastOnPause(new Date().getTime());
        }
        catch (ContextService.ServiceMissingException e)
        {
            Log.e(e);
        }

        // This must run before finish, because finish sets sNavigateForwardToClass to null.
        if (sNavigateForwardToClass != null)
            startActivity(new Intent(this, sNavigateForwardToClass));

        finish();
    }

    /**
     * Moves focus back one box when the back key is pressed in an empty box.
     */
    private class OnBackOnKeyListener implements BackKeyEditText.OnBackKeyPressedListener
    {

        private TextView mPrevious;
        private TextView mThisTextView;

        public OnBackOnKeyListener(TextView previous, TextView thisTextView)
        {
            mPrevious = previous;
            mThisTextView = thisTextView;
        }

        @Override
        public void onBackKey()
        {
            // A non-empty box keeps focus, so the key event can delete its own character first.
            if (mThisTextView.getText().toString().length() == 0)
                mPrevious.requestFocus();
        }
    }

    /**
     * Keeps one character per box and moves focus forward on typing and backward on deletion, then
     * syncs the next button.
     */
    private class GoToNextTextWatcher implements TextWatcher
    {
        private EditText mNext;
        private EditText mPrevious;
        private EditText mThisTextView;

        public GoToNextTextWatcher(EditText previous, EditText thisTextView, EditText next)
        {
            mNext = next;
            mPrevious = previous;
            mThisTextView = thisTextView;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Sets enabled directly on every edit, apart from the show and hide animations below.
            mNextButton.setEnabled(isInputValid());

            // Length 1 means a character was typed, so focus moves on; length 0 means it was
            // deleted, so focus moves back.
            if (editable.length() == 1)
            {
                if (mNext != null)
                    mNext.requestFocus();
            }
            else if (editable.length() == 0)
            {
                if (mPrevious != null)
                    mPrevious.requestFocus();
            }

            else if (editable.length() == 2)
            {
                // Two characters: for example box 2 holds "3" and "7" is typed, so box 2 keeps "3"
                // and "7" goes to box 3. In box 4 the second character is dropped.
                String next = editable.toString().substring(1);
                // The watcher is removed while setText runs so the change does not call this
                // method again.
                mThisTextView.removeTextChangedListener(this);
                mThisTextView.setText(editable.toString().substring(0, 1));
                mThisTextView.setSelection(1);
                mThisTextView.addTextChangedListener(this);

                if (mNext != null)
                {
                    // This setText fires the next box's own watcher, which moves focus further on,
                    // so focus is then brought back to the next box with the cursor after its
                    // character.
                    mNext.setText(next);
                    mNext.requestFocus();
                    mNext.setSelection(1);
                }
            }

            // When the boxes are hidden, because the PIN is disabled, the button stays shown
            // whatever is typed.
            if (mPinContainer.getVisibility() == View.VISIBLE)
            {
                if (isInputValid() && !mAnimShowing)
                {
                    showFab();
                }
                else if (!isInputValid() && mAnimShowing)
                {
                    hideFab();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // From the menu Back just closes the screen; at a login with no forward target it logs
        // out; with a forward target set, Back does nothing.
        if (mFromHomePage)
            finish();
        else if (sNavigateForwardToClass == null)
        {
            // The dialog subclass below opens the login screen once logout completes.
            new LogoutProgressDialogExtension().show(getSupportFragmentManager(), "LogoutDialog");
            LoginInteractor.logout(getApplicationContext());
        }

    }

    @Override
    protected boolean isPinProtected()
    {
        // PIN protection is applied to this screen only when it was opened from the home page
        // menu.
        return mFromHomePage;
    }

    private void showDisabled()
    {
        // The disabled text appears at once while the boxes fade out, and the keyboard is closed
        // because nothing is left to type into.
        mPinDisabledText.setVisibility(View.VISIBLE);
        AnimationUtils.animateToDisappeared(mPinContainer, new BlankAnimationListener());
        ActivityUtils.hideKeyboard(this);

    }

    private void showEnabled()
    {
        // The disabled text is removed only after the boxes have finished appearing, so the area
        // is not blank during the animation.
        AnimationUtils.animateToAppeared(mPinContainer, new BlankAnimationListener()
        {
            @Override
            public void onAnimationEnd()
            {
                mPinDisabledText.setVisibility(View.GONE);
            }
        });

        ActivityUtils.showKeyboard(this);
    }

    /**
     * The views are made visible at animation start so the rotation can be seen, and the button is
     * enabled only when it ends.
     */
    private void showFab()
    {
        AnimationUtils.rotateToVisible(mNextButton, new BlankAnimationListener()
        {
            @Override
            public void onAnimationStart() // Show before animation, so that it's visible while it animates in
            {
                mNextButton.setVisibility(View.VISIBLE);
                mNextLabel.setVisibility(View.VISIBLE);
                mAnimShowing = true;
            }

            @Override
            public void onAnimationEnd()
            {
                mNextButton.setEnabled(true);
            }
        });

    }

    private void hideFab()
    {
        // The button is disabled when the animation starts so it cannot be tapped while it
        // disappears, and is removed from layout only when the animation ends.
        AnimationUtils.rotateToGone(mNextButton, new BlankAnimationListener()
        {
            @Override
            public void onAnimationStart() // Disable before the animation starts
            {
                mNextButton.setEnabled(false);
                mAnimShowing=false;
            }

            @Override
            public void onAnimationEnd()
            {
                mNextButton.setVisibility(View.GONE);
                mNextLabel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Static so the fragment manager can recreate the dialog without needing an instance of the
     * activity.
     */
    public static class LogoutProgressDialogExtension extends LogoutProgressDialog
    {
        @Override
        public void onLogoutComplete()
        {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the existing task, so Back from the login screen
            // cannot return to this PIN screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


}
