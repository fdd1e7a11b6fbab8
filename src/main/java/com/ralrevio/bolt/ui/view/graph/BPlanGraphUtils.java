/*
 * Builds the line graph for a plan: it copies the plan's graph points into a BLine, applies the
 * planned style, and then, based on the plan's primary action type, fixes the Y span and adds
 * horizontal limit lines. getPlanGraphMaxY picks the top of the Y range from the line's own
 * maximum and, for some types, values read from StdCfgManager.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.support.database.StdCfgManager;

/**
 * Utility to help with creation of a plan graph line.
 */
public class BPlanGraphUtils {

    @NonNull
    private final static Logger L = new Logger("BPlanGraphUtils");

    /**
     * @param ctx
     * @param primaryActionType
     * @param lineMaxY This is the max of the plan line.
     * @return the max Y of the graph, or 0 if the action type is not graphable
     */
    public static float getPlanGraphMaxY(@NonNull Context ctx, @NonNull CruxPlanActionType primaryActionType,
                                         float lineMaxY) {
        // Types that cannot be graphed raise an assertion through the logger and return 0, which
        // initGraph treats as no span.
        if (!primaryActionType.isGraphable()) {
            Logger.assert_(ctx);
            return 0;
        }

        // Each paired type takes the larger of the line maximum plus 10 and a headroom limit: 125%
        // of the stored user value, or 125 for the percent types. E.g. line max 170 with a stored
        // 190 gives max(180, 237.5) = 237.5.
        switch (primaryActionType) {
            case HR_LO:
            case HR_HI:
                int userHrMax = StdCfgManager.get().getUserHrMax();
                float planHrGraphMaxY = lineMaxY + 10;
                float hrLimitMaxY = userHrMax * 1.25f;
                return (planHrGraphMaxY > hrLimitMaxY) ? planHrGraphMaxY : hrLimitMaxY;
            case PWR_LO:
            case PWR_HI:
                int userFtp = StdCfgManager.get().getUserFtp();
                float planPwrGraphMaxY = lineMaxY + 10;
                float pwrLimitMaxY = userFtp * 1.25f;
                return (planPwrGraphMaxY > pwrLimitMaxY) ? planPwrGraphMaxY : pwrLimitMaxY;
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                float planFtpGraphMaxY = lineMaxY + 10;
                float ftpLimitMaxY = 125f;
                return (planFtpGraphMaxY > ftpLimitMaxY) ? planFtpGraphMaxY : ftpLimitMaxY;
            case RPE_LO:
            case RPE_HI:
                // This scale is fixed at 11 whatever the line holds.
                return 11;
            default:
                break;
        }
        // Other graphable types scale the line maximum by 1.25, e.g. 80 becomes 100.
        return lineMaxY * 1.25f;
    }

    public static void initGraph(@NonNull Context ctx, @NonNull BGraphViewUserPlanned graph,
                                 @NonNull CruxPlan aPlan) {
        final BLine graphLine = new BLine();

        // A plan with no points still gets an empty line attached, so the graph and axis setup
        // below run either way.
        final double numGraphPoints = aPlan.getGraphPointCount();
        if (numGraphPoints > 0) {
            for (int i = 0; i < numGraphPoints; i++) {
                graphLine.add(new BPoint(aPlan.getGraphPoint(i)));
            }
        } else {
            L.e("initGraph plan doesn't have any points");
        }

        graph.setPlannedLine(graphLine);
        graph.setFixedY(true);

        // BLine.draw fetches its paints on every call, so setting them after the line is handed to
        // the graph still applies to later draws.
        graphLine.setFillStrokePlanned(ctx);

        final CruxPlanActionType primaryActionType = aPlan.getPrimaryActionType();

        if (primaryActionType.isNone()) {
            L.e("initGraph Plan doesn't have a primaryActionType");
        } else {
            // Compute and set the max span
            final float planGraphMaxY = getPlanGraphMaxY(ctx, primaryActionType, graphLine.getMaxY());

            // A zero result from a non-graphable type skips setMaxYSpan and is only logged.
            if (planGraphMaxY > 0) {
                graph.setMaxYSpan(0f, planGraphMaxY);
            } else {
                L.e("initGraph MaxSpan is not set");
            }

            // Add Any Limit Lines
            switch (primaryActionType) {
                case HR_LO:
                case HR_HI:
                    int userHrMax = StdCfgManager.get().getUserHrMax();
                    graph.addLayerToBottom(new BLimitLine(userHrMax));
                    break;
                case PWR_LO:
                case PWR_HI:
                    int userFtp = StdCfgManager.get().getUserFtp();
                    graph.addLayerToBottom(new BLimitLine(userFtp));
                    break;
                case RPE_LO:
                case RPE_HI:
                    graph.addLayerToBottom(new BLimitLine(2));
                    graph.addLayerToBottom(new BLimitLine(4));
                    graph.addLayerToBottom(new BLimitLine(6));
                    graph.addLayerToBottom(new BLimitLine(8));
                    graph.addLayerToBottom(new BLimitLine(10));
                    break;
                case PERCENT_FTP_LO:
                case PERCENT_FTP_HI:
                    graph.addLayerToBottom(new BLimitLine(100));
                    break;
                default:
                    L.e("initGraph PrimaryActionType not handled: " + primaryActionType);
                    break;
            }
        }

        // Runs even when the plan had no points or no primary action type.
        graph.adjustAxis(5);
    }

}
