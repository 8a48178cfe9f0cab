/*
 * Builds a small dialog in code, with a spinner beside a line of message text, to show while work
 * runs; by default it cannot be cancelled. Both constructors call buildLayout first, because
 * setMessage and setProgress write straight to the views it creates. showMessage and
 * showMessageResource set the text and show the dialog in one call.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.session.DisplayUtils;

public class LoadingDialog extends AlertDialog
{

    public LoadingDialog(Context context) {
        super(context);
        buildLayout();
    }

    public LoadingDialog(Context context, String msg) {
        super(context);
        buildLayout();
        messageView.setText(msg);
    }

    private void buildLayout() {
        // A 30dp spinner square and 10dp margins, converted to pixels for the current screen.
        int progressDim = DisplayUtils.dpToPx( getContext(), 30 );
        int padding = DisplayUtils.dpToPx( getContext(), 10 );

        container = new LinearLayout( getContext() );
        container.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        container.setOrientation( LinearLayout.HORIZONTAL );
        container.setGravity( Gravity.CENTER_VERTICAL );

        progressBar = new ProgressBar( getContext() );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( progressDim, progressDim );
        lp.setMargins( padding, padding, padding, padding );
        progressBar.setLayoutParams( lp );
        container.addView( progressBar );

        messageView = new TextView( getContext() );
        lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        lp.setMargins( 0, padding, 0, padding );
        messageView.setLayoutParams( lp );
        messageView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16 );
        container.addView( messageView );

        setView( container );
        // Callers that want back-press cancellation must call setCancelable(true) themselves.
        setCancelable(false);
    }

    /**
     * Writes to the custom TextView rather than to AlertDialog's built-in message.
     */
    @Override
    public void setMessage( CharSequence msg ){
        messageView.setText( msg );
    }

    /**
     * Takes a fraction from 0 to 1. The first call switches the bar from indeterminate to
     * determinate with a maximum of 100. For example, 0.425 becomes 42, because the cast
     * truncates.
     */
    public void setProgress( double pr ){
        if( progressBar.isIndeterminate() ){
            progressBar.setIndeterminate( false );
            progressBar.setMax( 100 );
        }
        progressBar.setProgress( (int)(pr * 100) );
    }

    public void showMessageResource( int msgResId ){
        // If the resource lookup fails, the stack trace is printed and the dialog is still shown
        // with whatever message it had before.
        try{
            setMessage( getContext().getResources().getString( msgResId ) );
        }catch( Exception e ){
            e.printStackTrace();
        }
        super.show();
    }

    public void showMessage( String msg ){
        setMessage( msg );
        super.show();
    }

    private LinearLayout container;
    private ProgressBar progressBar;
    private TextView messageView;
}
