package resources;

import kr.co.talladex.newapp.R;

public final class ColorResources {
    public static final int selectedIndicator = R.color.selectedIndicator;
    public static final int unselectedIndicator = R.color.unselectedIndicator;
}
