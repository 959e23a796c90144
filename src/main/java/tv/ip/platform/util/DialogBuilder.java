/*
 * Extends the AppCompat alert dialog builder so that button text colors and click handling can be
 * set while building. The button setters record listeners and resolved colors in fields as well as
 * forwarding to the base builder, and every override returns this class so chained calls keep the
 * added methods. create() installs an on-show listener only when a color is set or auto-dismiss is
 * off. That listener colors the buttons and, with auto-dismiss off, replaces their click handlers
 * so a press calls the stored listener without closing the dialog.
 */
package tv.ip.platform.util;

import android.content.Context;
import android.content.DialogInterface;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

public class DialogBuilder extends AlertDialog.Builder
{
    /**
     * When false, buttons that have a stored listener no longer dismiss the dialog on press;
     * closing is then up to that listener.
     */
    private boolean autoDismiss = true;
    /**
     * Null means the button keeps its default color; set values hold a resolved color, not a
     * resource id.
     */
    private Integer positiveColor, negativeColor, neutralColor;
    /**
     * Kept alongside the base builder's own copy so the show listener can call them directly when
     * auto-dismiss is off.
     */
    private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

    public DialogBuilder(Context context)
    {
        super(context);
    }

    public DialogBuilder(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    @Override
    public AlertDialog create()
    {
        // The buttons are only available once the dialog is shown, so styling and rewiring happen
        // in an on-show listener rather than here.
        final AlertDialog dialog = super.create();

        // Without any color or auto-dismiss change the dialog is returned as the base builder made
        // it. Setting another on-show listener on the returned dialog replaces this one.
        if (positiveColor != null || negativeColor != null || neutralColor != null || !autoDismiss)
        {
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {

                @Override
                public void onShow(final DialogInterface dialogInterface)
                {
                    // Each color is applied only if its colored setter was used.
                    if (positiveColor != null)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(positiveColor);
                    if (negativeColor != null)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(negativeColor);
                    if (neutralColor != null)
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(neutralColor);
                    // Setting a view click listener replaces the dialog's own handler, which calls
                    // the listener and then dismisses; the stored listener gets the same dialog
                    // and button constant but the dialog stays open.
                    if (!autoDismiss && positiveListener != null)
                    {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                positiveListener.onClick(dialogInterface, AlertDialog.BUTTON_POSITIVE);
                            }
                        });
                    }
                    if (!autoDismiss && negativeListener != null)
                    {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                negativeListener.onClick(dialogInterface, AlertDialog.BUTTON_NEGATIVE);
                            }
                        });
                    }
                    if (!autoDismiss && neutralListener != null)
                    {
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                neutralListener.onClick(dialogInterface, AlertDialog.BUTTON_NEUTRAL);
                            }
                        });
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Takes effect only if set before create(), which reads the flag to decide whether to install
     * the show listener at all.
     */
    public DialogBuilder setAutoDismiss(boolean autoDismiss)
    {
        this.autoDismiss = autoDismiss;
        return this;
    }

    @Override
    public DialogBuilder setCancelable(boolean cancelable)
    {
        // Overrides like this only narrow the return type to DialogBuilder so chains keep access
        // to the added setters; the cast holds because the base builder returns itself.
        return (DialogBuilder) super.setCancelable(cancelable);
    }

    @Override
    public DialogBuilder setTitle(CharSequence title)
    {
        return (DialogBuilder) super.setTitle(title);
    }

    @Override
    public DialogBuilder setTitle(@StringRes int titleId)
    {
        return (DialogBuilder) super.setTitle(titleId);
    }

    @Override
    public DialogBuilder setMessage(CharSequence message)
    {
        return (DialogBuilder) super.setMessage(message);
    }

    @Override
    public DialogBuilder setMessage(@StringRes int messageId)
    {
        return (DialogBuilder) super.setMessage(messageId);
    }

    /**
     * Formats the string resource with the arguments, e.g. a resource "%d items" with 3 gives "3
     * items".
     */
    public DialogBuilder setMessage(@StringRes int messageId, Object... formatArgs)
    {
        return (DialogBuilder) super.setMessage(getContext().getString(messageId, formatArgs));
    }

    @Override
    public DialogBuilder setPositiveButton(CharSequence text, @Nullable DialogInterface.OnClickListener positiveListener)
    {
        // Stored so the show listener can reattach it when auto-dismiss is off; a null listener
        // leaves the button with its default dismissing press.
        this.positiveListener = positiveListener;
        return (DialogBuilder) super.setPositiveButton(text, positiveListener);
    }

    @Override
    public DialogBuilder setPositiveButton(int textId, @Nullable DialogInterface.OnClickListener positiveListener)
    {
        this.positiveListener = positiveListener;
        return (DialogBuilder) super.setPositiveButton(textId, positiveListener);
    }

    public DialogBuilder setPositiveButton(int textId, @ColorRes int colorId, @Nullable DialogInterface.OnClickListener positiveListener)
    {
        // Resolves the color resource to a color value now, using the builder's context.
        positiveColor = ResourceHelper.getColor(getContext(), colorId);
        this.positiveListener = positiveListener;
        return (DialogBuilder) super.setPositiveButton(textId, positiveListener);
    }

    /**
     * Passes a null listener to the base builder but leaves the stored positiveListener as it was.
     */
    public DialogBuilder setPositiveButton(CharSequence text)
    {
        return (DialogBuilder) super.setPositiveButton(text, null);
    }

    public DialogBuilder setPositiveButton(int textId)
    {
        return (DialogBuilder) super.setPositiveButton(textId, null);
    }

    @Override
    public DialogBuilder setNegativeButton(CharSequence text, @Nullable DialogInterface.OnClickListener negativeListener)
    {
        this.negativeListener = negativeListener;
        return (DialogBuilder) super.setNegativeButton(text, negativeListener);
    }

    @Override
    public DialogBuilder setNegativeButton(int textId, @Nullable DialogInterface.OnClickListener negativeListener)
    {
        this.negativeListener = negativeListener;
        return (DialogBuilder) super.setNegativeButton(textId, negativeListener);
    }

    public DialogBuilder setNegativeButton(int textId, @ColorRes int colorId, @Nullable DialogInterface.OnClickListener negativeListener)
    {
        // The stored listener is replaced even when null, so with auto-dismiss off a null listener
        // leaves the default dismissing press in place.
        this.negativeListener = negativeListener;
        negativeColor = ResourceHelper.getColor(getContext(), colorId);
        return (DialogBuilder) super.setNegativeButton(textId, negativeListener);
    }

    /**
     * Colored negative button without a listener; it clears negativeListener through the
     * three-argument setter.
     */
    public DialogBuilder setNegativeButton(int textId, @ColorRes int colorId)
    {
        return setNegativeButton(textId, colorId, null);
    }

    public DialogBuilder setNegativeButton(CharSequence text)
    {
        return (DialogBuilder) super.setNegativeButton(text, null);
    }

    public DialogBuilder setNegativeButton(int textId)
    {
        return (DialogBuilder) super.setNegativeButton(textId, null);
    }

    @Override
    public DialogBuilder setNeutralButton(CharSequence text, @Nullable DialogInterface.OnClickListener neutralListener)
    {
        this.neutralListener = neutralListener;
        return (DialogBuilder) super.setNeutralButton(text, neutralListener);
    }

    @Override
    public DialogBuilder setNeutralButton(int textId, @Nullable DialogInterface.OnClickListener neutralListener)
    {
        this.neutralListener = neutralListener;
        return (DialogBuilder) super.setNeutralButton(textId, neutralListener);
    }

    public DialogBuilder setNeutralButton(int textId, @ColorRes int colorId, @Nullable DialogInterface.OnClickListener neutralListener)
    {
        this.neutralListener = neutralListener;
        // Same order as the negative variant: listener stored, then the color resolved through the
        // builder's context.
        neutralColor = ResourceHelper.getColor(getContext(), colorId);
        return (DialogBuilder) super.setNeutralButton(textId, neutralListener);
    }

    public DialogBuilder setNeutralButton(CharSequence text)
    {
        // Like the other listener-less setters, this does not clear the stored neutralListener.
        return (DialogBuilder) super.setNeutralButton(text, null);
    }

    public DialogBuilder setNeutralButton(int textId)
    {
        return (DialogBuilder) super.setNeutralButton(textId, null);
    }
}
