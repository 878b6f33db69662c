/*
 * Shows one app-wide, non-cancelable progress dialog with a circular percentage bar, held in
 * static fields that every caller shares. start builds the dialog on an activity and shows it 50
 * ms later, progressUpdate pushes a percentage into the bar, and stop dismisses the current dialog
 * 50 ms later. Each Handler is created with the calling thread's looper, so start and stop must
 * run on a thread that has one.
 */
package tr.gov.evnovia.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import tr.gov.evnovia.R;

public class ServiceProgressDialog
{
    public static Dialog mProgressDialog = null;
    public static CircularProgressBar circularProgressBar;

    public static void stop()
    {
        if(mProgressDialog !=null)
        {
            // The dialog is captured now so the delayed dismiss targets it. mProgressDialog is not
            // cleared, so isShowing and progressUpdate keep using the dismissed dialog.
            final Dialog dialog = mProgressDialog;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The dialog current at the call is dismissed, even if a start() within the
                    // 50 ms has put a new one in the field.
                    dialog.dismiss();
                }
            },50);
        }
    }

    public static void start(Activity activity)
    {
        // This replaces any earlier dialog in the field without dismissing it.
        mProgressDialog = new Dialog(activity);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setContentView(R.layout.serviceprogressdialog);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        circularProgressBar = mProgressDialog.findViewById(R.id.circularprogressbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            circularProgressBar.setProgress(0, true);
            circularProgressBar.setTitle("0");
            circularProgressBar.setSubTitle("%");
        }
        else
        {
            circularProgressBar.setProgress(0);
            circularProgressBar.setTitle("0");
            circularProgressBar.setSubTitle("%");
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The field is read when the runnable runs rather than captured, so this shows
                // whichever dialog is current after the 50 ms delay.
                mProgressDialog.show();
            }
        },50);
    }

    public static Boolean isShowing()
    {
        if(mProgressDialog==null) return false;
        return mProgressDialog.isShowing();
    }

    public static void progressUpdate(int progress)
    {
            if(mProgressDialog!=null)
            {
                // Progress 0 switches the bar to indeterminate mode and passes color 0. Any other
                // value, such as 40, makes the bar determinate with the default background color
                // and the title "40".
                circularProgressBar.setIndeterminate(progress==0);
                circularProgressBar.setColor(progress==0?0:ContextCompat.getColor(mProgressDialog.getContext(),R.color.circular_progress_default_background));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    circularProgressBar.setProgress(progress, true);
                    circularProgressBar.setTitle(String.valueOf(progress));
                }

                else
                {
                    circularProgressBar.setProgress(progress);
                    circularProgressBar.setTitle(String.valueOf(progress));
                }
            }
    }


}
