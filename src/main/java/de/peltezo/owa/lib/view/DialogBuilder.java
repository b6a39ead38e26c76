/*
 * Builds one invitation dialog from the invitation_dialog layout, with the sample's display name
 * filled into the title and the text. Each button click sends its measure point through the
 * adapter, passing the sample's timestamp, role, id and display name, before anything else
 * happens. The dialog is returned without being shown.
 */
package de.peltezo.owa.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.peltezo.owa.lib.R;
import de.peltezo.owa.lib.model.SampleConfiguration;
import de.peltezo.owa.lib.service.OWAService;
import de.peltezo.owa.lib.service.adapter.OWAServiceVendorAdapter;

/**
 * Builds the invitation dialog for one sample. Participate opens the survey URL in the browser,
 * decline only closes; each records its measure point and dismisses the dialog.
 */
public class DialogBuilder {
    /**
     * %s is filled with the display name; a null name prints as "null".
     */
    private static final String INVITATION_TEXT = "Helfen Sie mit, %s zu verbessern, und nehmen Sie an einer kurzen Umfrage teil. "
                                                  + "Ihre Antworten werden anonym ausgewertet.";

    private final Context context;
    private final OWAServiceVendorAdapter adapter;

    private DialogBuilder(final Context context, final OWAServiceVendorAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Only way to construct the builder. context themes the dialog and starts the browser.
     */
    public static DialogBuilder createInstance(final Context context, final OWAServiceVendorAdapter adapter) {
        return new DialogBuilder(context, adapter);
    }

    public Dialog createAlertDialog(final SampleConfiguration sample) {
        final Dialog dialog = new Dialog(context, R.style.invitationDialogTheme);
        dialog.setContentView(R.layout.invitation_dialog);

        ((TextView) dialog.findViewById(R.id.invitationTitle)).setText(sample.getDisplayname());
        ((TextView) dialog.findViewById(R.id.invitationText)).setText(String.format(INVITATION_TEXT, sample.getDisplayname()));

        ((Button) dialog.findViewById(R.id.participateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The measure point is sent before the browser is started, so it goes out even if
                // startActivity throws because no app handles the URL.
                adapter.sendMeasurePoint(OWAService.MeasurePointType.PARTICIPATE, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getDisplayname());
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sample.getSurveyUrl()));
                // NEW_TASK lets the view intent start from a context that is not an Activity, such
                // as a service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.doNotParticipateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Declining only records the point and closes; no activity is started.
                adapter.sendMeasurePoint(OWAService.MeasurePointType.DOES_NOT_PARTICIPATE, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getDisplayname());
                dialog.dismiss();
            }
        });

        // The caller must call show to display the dialog.
        return dialog;
    }
}
