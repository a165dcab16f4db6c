package uk.co.garnolia.garnolia.ui.home;

import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;

public class HomeActivity extends CommonActivityParent {
}
