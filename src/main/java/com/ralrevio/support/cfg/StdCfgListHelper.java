/*
 * Abstract base class that turns up to seven optional StdListViewItem rows into a user settings
 * list: units, height, weight, gender, date of birth, and two per-app switches for including zeros
 * in average cadence and power. A subclass supplies the rows by overriding the getters, which
 * return null by default, and any row left null is skipped. The first refreshView call runs init
 * once to set each row's mode, label and listener. Every call then loads the values from the
 * StdCfgManager singleton. The listeners write user choices straight back to that singleton, and
 * the height and weight pickers switch between metric and imperial units according to the stored
 * unit flags.
 */
package com.ralrevio.support.cfg;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.crux.track.CruxUnits;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.UserRequest;

/**
 * Helper for setting up a config ListView.
 */
public abstract class StdCfgListHelper {

    /**
     * Returns the fixed value 65535 unless a subclass overrides it; nothing else in this class
     * reads it.
     */
    protected int getProfileId() {
        return 65535;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Impl
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdListViewItem.OnStdListViewItemOptionSelectedListener mUnitsListener = new StdListViewItem.OnStdListViewItemOptionSelectedListener() {
        @Override
        public void onOptionSelected(@NonNull StdListViewItem item, int option) {
            StdCfgManager cfg = StdCfgManager.get();
            switch (option) {
                case 0:
                    cfg.setUserMetric_SpeedDistance(true);
                    cfg.setUserMetric_Elevation(true);
                    cfg.setUserMetric_Temperature(true);
                    cfg.setUserMetric_Weight(true);
                    break;
                case 1:
                    cfg.setUserMetric_SpeedDistance(false);
                    cfg.setUserMetric_Elevation(false);
                    cfg.setUserMetric_Temperature(false);
                    cfg.setUserMetric_Weight(false);
                    break;
                // Option 2 (Custom) stores nothing here; it only opens the per-unit screen, where
                // each flag is set separately.
                case 2:
                    StdCfgActivity_CustomUnits.launch(getActivityNonNull());
                    break;
            }
        }
    };

    @NonNull
    private final StdListViewItem.OnStdListViewItemOptionSelectedListener mGenderListener = new StdListViewItem.OnStdListViewItemOptionSelectedListener() {
        @Override
        public void onOptionSelected(@NonNull StdListViewItem item, int option) {
            StdCfgManager cfg = StdCfgManager.get();
            switch (option) {
                case 0:
                    cfg.setUserMale(true);
                    break;
                case 1:
                    cfg.setUserMale(false);
                    break;
            }
        }
    };

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    protected StdListViewItem getUnitsItem() {
        // Each item getter returns null by default, and init and refreshView skip null items, so a
        // subclass shows only the rows it overrides.
        return null;
    }

    @Nullable
    protected StdListViewItem getHeightItem() {
        return null;
    }

    @Nullable
    protected StdListViewItem getWeightItem() {
        return null;
    }

    @Nullable
    protected StdListViewItem getGenderItem() {
        return null;
    }

    @Nullable
    protected StdListViewItem getDobItem() {
        return null;
    }

    @Nullable
    protected StdListViewItem getIncludeZeroInAvgCadenceItem() {
        return null;
    }

    @Nullable
    protected StdListViewItem getIncludeZeroInAvgPowerItem() {
        return null;
    }

    /**
     * Used as the parent for the pickers and dialogs, and as the start point for launching the
     * custom units screen.
     */
    @NonNull
    protected abstract Activity getActivityNonNull();

    @Nullable
    protected String getAppToken() {
        // This token picks whose per-app zero-in-average settings are read and written. It is null
        // unless a subclass overrides it, and that null is still passed to StdCfgManager.
        return null;
    }

    @NonNull
    private StdListViewItem.OnStdListViewItemClickListener mHeightListener = new StdListViewItem.OnStdListViewItemClickListener() {
        @Override
        public void onClick(@NonNull StdListViewItem item) {
            final StdCfgManager cfg = StdCfgManager.get();

            if (cfg.isUserMetric_SpeedDistance()) {
                // The cast truncates, so a stored height of 175.8 cm opens the picker at 175.
                int cm = (int) cfg.getUserHeight().asCentimeters();

                // The picker runs from 60 to 242 cm, and each integer is shown as a formatted
                // metric distance.
                UserRequest.requestPicker(getActivityNonNull(), 0, R.string.Height, null, cm, 60, 242, new UserRequest.PickerListener() {
                    @Override
                    @NonNull
                    protected String getString(int heightCm) {
                        // The centimetre value is first converted to metres, because the formatter
                        // takes metres (175 becomes 1.75).
                        double m = Distance.cm_to_m(heightCm);
                        return StdFormatter.get().fmtDistance(m, CruxUnits.CM, "[v] [u]");
                    }

                    @Override
                    protected void onPicked(int heightCm) {
                        cfg.setUserHeight(Distance.fromCm(heightCm));
                    }
                });

            } else {
                // Unlike the metric branch, this branch rounds: a height of 70.6 in opens the
                // picker at 71.
                int inches = (int) Math.round(cfg.getUserHeight().asIn());

                // The picker runs from 24 to 95 inches, and each integer is labelled in feet and
                // inches.
                UserRequest.requestPicker(getActivityNonNull(), 0, R.string.Height, null, inches, 24, 95, new UserRequest.PickerListener() {
                    @Override
                    @NonNull
                    protected String getString(int heightIn) {
                        // Inches are converted to metres before formatting, because
                        // fmtDistanceFeetInches takes metres; 70 in is about 1.778 m.
                        double m = Distance.fromInches(heightIn).asM();
                        return StdFormatter.get().fmtDistanceFeetInches(m);
                    }

                    @Override
                    protected void onPicked(int heightIn) {
                        cfg.setUserHeight(Distance.fromInches(heightIn));
                    }
                });

            }
        }
    };

    @NonNull
    private StdListViewItem.OnStdListViewItemClickListener mWeightListener = new StdListViewItem.OnStdListViewItemClickListener() {
        @Override
        public void onClick(@NonNull StdListViewItem item) {
            final StdCfgManager cfg = StdCfgManager.get();

            if (cfg.isUserMetric_Weight()) {
                // The kilogram value is truncated by the cast, so 72.9 kg opens the picker at 72.
                // The range is 22 to 182 kg.
                int kg = (int) cfg.getUserWeight().asKg();

                UserRequest.requestPicker(getActivityNonNull(), 0, R.string.Weight, null, kg, 22, 182, new UserRequest.PickerListener() {
                    @Override
                    @NonNull
                    protected String getString(int weightKg) {
                        return StdFormatter.get().fmtWeight(weightKg, CruxUnits.KG, "[v] [u]");
                    }

                    @Override
                    protected void onPicked(int weightKg) {
                        cfg.setUserWeight(Weight.fromKg(weightKg));
                    }
                });

            } else {
                // Pounds are rounded, so 160.6 lb opens the picker at 161. The range is 50 to 400
                // lb.
                int lbs = (int) Math.round(cfg.getUserWeight().asLbs());

                UserRequest.requestPicker(getActivityNonNull(), 0, R.string.Weight, null, lbs, 50, 400, new UserRequest.PickerListener() {
                    @Override
                    @NonNull
                    protected String getString(int weightLbs) {
                        // fmtWeight takes kilograms with a target unit, so each pound value is
                        // converted to kilograms and then shown in LBS.
                        double kg = Weight.fromLbs(weightLbs).asKg();
                        return StdFormatter.get().fmtWeight(kg, CruxUnits.LBS, "[v] [u]");
                    }

                    @Override
                    protected void onPicked(int weightLbs) {
                        cfg.setUserWeight(Weight.fromLbs(weightLbs));
                    }
                });

            }
        }
    };

    @NonNull
    private StdListViewItem.OnStdListViewItemClickListener mDobListener = new StdListViewItem.OnStdListViewItemClickListener() {
        @Override
        public void onClick(@NonNull StdListViewItem item) {
            final StdCfgManager cfg = StdCfgManager.get();

            UserRequest.requestDate(getActivityNonNull(), 0, false, R.string.Date_of_Birth, null, cfg.getUserDob(), new UserRequest.DateListener() {
                @Override
                public void onDate(@NonNull TimeInstant timeInstant) {
                    cfg.setUserDob(timeInstant);
                }
            });
        }
    };

    @NonNull
    private StdListViewItem.OnStdListViewItemCheckedChangedListener mIncludeZerosInAvgCadenceListener = new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
        @Override
        public void onCheckedChanged(@NonNull StdListViewItem item, boolean isChecked) {
            StdCfgManager cfg = StdCfgManager.get();
            cfg.setAppIncludeZerosInAvgCadence(getAppToken(), isChecked);
        }
    };

    @NonNull
    private StdListViewItem.OnStdListViewItemCheckedChangedListener mIncludeZerosInAvgPowerListener = new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
        @Override
        public void onCheckedChanged(@NonNull StdListViewItem item, boolean isChecked) {
            StdCfgManager cfg = StdCfgManager.get();
            cfg.setAppIncludeZerosInAvgPower(getAppToken(), isChecked);
        }
    };

    /**
     * Configures the available items and attaches their listeners
     */
    public void init() {
        // This only sets up each present item's mode, label and listener, and loads no values.
        // refreshView calls it once before filling the values.
        StdListViewItem unitsItem = getUnitsItem();
        if (unitsItem != null) {
            unitsItem.setModeOptions();
            unitsItem.setLine1(R.string.UNITS, false);
            unitsItem.setOptions(R.string.Metric, R.string.English, R.string.CUSTOM);
            unitsItem.setOnStdListViewItemOptionSelectedListener(mUnitsListener);
        }

        StdListViewItem heightItem = getHeightItem();
        if (heightItem != null) {
            heightItem.setLine1(R.string.HEIGHT, false);
            heightItem.setModeValue();
            heightItem.setOnStdListViewItemClickListener(mHeightListener);
        }

        StdListViewItem weightItem = getWeightItem();
        if (weightItem != null) {
            weightItem.setLine1(R.string.WEIGHT, false);
            weightItem.setModeValue();
            weightItem.setOnStdListViewItemClickListener(mWeightListener);
        }

        StdListViewItem genderItem = getGenderItem();
        if (genderItem != null) {
            genderItem.setLine1(R.string.GENDER, false);
            genderItem.setOptions(R.string.Male, R.string.Female);
            genderItem.setOnStdListViewItemOptionSelectedListener(mGenderListener);
        }

        StdListViewItem dobItem = getDobItem();
        if (dobItem != null) {
            dobItem.setLine1(R.string.DATE_OF_BIRTH, false);
            dobItem.setModeValue();
            dobItem.setOnStdListViewItemClickListener(mDobListener);
        }

        StdListViewItem includeZeroInAvgCadenceItem = getIncludeZeroInAvgCadenceItem();
        if (includeZeroInAvgCadenceItem != null) {
            includeZeroInAvgCadenceItem.setLine1(R.string.INCLUDE_ZEROS_IN_AVERAGE_CADENCE, false);
            includeZeroInAvgCadenceItem.setModeSwitch();
            includeZeroInAvgCadenceItem.setOnStdListViewItemCheckedChangedListener(mIncludeZerosInAvgCadenceListener);
        }

        StdListViewItem includeZeroInAvgPowerItem = getIncludeZeroInAvgPowerItem();
        if (includeZeroInAvgPowerItem != null) {
            includeZeroInAvgPowerItem.setLine1(R.string.INCLUDE_ZEROS_IN_AVERAGE_POWER, false);
            includeZeroInAvgPowerItem.setModeSwitch();
            includeZeroInAvgPowerItem.setOnStdListViewItemCheckedChangedListener(mIncludeZerosInAvgPowerListener);
        }
    }

    /**
     * Set only by refreshView, so init runs at most once through that path no matter how often
     * refreshView is called.
     */
    private boolean mInitialized = false;

    /**
     * Updates the items from the current config, initializing them on first use
     */
    public void refreshView() {
        // Initializing lazily here means a subclass only has to call refreshView; its items must
        // already exist at that point, because any getter returning null then gets no listener.
        if (!mInitialized) {
            init();
            mInitialized = true;
        }

        StdCfgManager cfg = StdCfgManager.get();
        StdFormatter fmt = StdFormatter.get();

        // All four flags are read up front because they are used for the units selection and again
        // for height and weight.
        boolean cfgMetric_SpeedDistance = cfg.isUserMetric_SpeedDistance();
        boolean cfgMetric_Elevation = cfg.isUserMetric_Elevation();
        boolean cfgMetric_Temperature = cfg.isUserMetric_Temperature();
        boolean cfgMetric_Weight = cfg.isUserMetric_Weight();

        StdListViewItem unitsItem = getUnitsItem();
        if (unitsItem != null) {
            // Option 0 means all four flags are metric and option 1 means all four are non-metric.
            // Any mix, such as metric distance with imperial weight, selects option 2 (Custom).
            if (cfgMetric_SpeedDistance && cfgMetric_Elevation && cfgMetric_Temperature && cfgMetric_Weight) {
                unitsItem.setSelectedOption(0);
            } else if (!cfgMetric_SpeedDistance && !cfgMetric_Elevation && !cfgMetric_Temperature && !cfgMetric_Weight) {
                unitsItem.setSelectedOption(1);
            } else {
                unitsItem.setSelectedOption(2);
            }
        }

        StdListViewItem heightItem = getHeightItem();
        if (heightItem != null) {
            // The height is read in metres for both branches. Which branch runs depends on the
            // speed/distance flag, the same flag the height picker uses.
            double m = cfg.getUserHeight().asM();
            if (cfgMetric_SpeedDistance) {
                heightItem.setValue(fmt.fmtDistance(m, CruxUnits.CM, "[v] [u]"));
            } else {
                heightItem.setValue(fmt.fmtDistanceFeetInches(m));
            }
        }

        StdListViewItem weightItem = getWeightItem();
        if (weightItem != null) {
            double kg = cfg.getUserWeight().asKg();
            if (cfgMetric_Weight) {
                weightItem.setValue(fmt.fmtWeight(kg, CruxUnits.KG, "[v] [u]"));
            } else {
                weightItem.setValue(fmt.fmtWeight(kg, CruxUnits.LBS, "[v] [u]"));
            }
        }

        StdListViewItem genderItem = getGenderItem();
        if (genderItem != null) {
            genderItem.setSelectedOption(cfg.isUserMale() ? 0 : 1);
        }

        StdListViewItem dobItem = getDobItem();
        if (dobItem != null) {
            dobItem.setValue(fmt.fmtDob(cfg.getUserDob(), TimeInstant.DateTimeStyle.SHORT));
        }

        // Read once, so both switches are loaded using the same token.
        final String appToken = getAppToken();

        StdListViewItem includeZeroInAvgCadenceItem = getIncludeZeroInAvgCadenceItem();
        if (includeZeroInAvgCadenceItem != null) {
            includeZeroInAvgCadenceItem.setChecked(cfg.isAppIncludeZerosInAvgCadence(appToken));
        }

        StdListViewItem includeZeroInAvgPowerItem = getIncludeZeroInAvgPowerItem();
        if (includeZeroInAvgPowerItem != null) {
            includeZeroInAvgPowerItem.setChecked(cfg.isAppIncludeZerosInAvgPower(appToken));
        }

    }

}
