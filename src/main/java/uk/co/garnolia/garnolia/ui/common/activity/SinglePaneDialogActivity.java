/*
 * Shows the hosted fragment inside a dialog-style layout, placing it in R.id.content rather than
 * the default container. The activity finishes when a click is delivered to the container view or
 * to the scroll bar container view.
 */
package uk.co.garnolia.garnolia.ui.common.activity;

import android.os.Bundle;
import android.view.View;

import uk.co.garnolia.garnolia.R;

public class SinglePaneDialogActivity extends SinglePaneActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_dialog;
    }

    @Override
    protected int getContainerId() {
        return R.id.content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.scrollBarContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
