/*
 * Shows a modal name-entry form with a title, a text field, a confirm button and a cancel button,
 * and hands the entered text back to the caller. showForResult blocks, driving the form's update
 * loop until onAction sets finished. Confirming checks the text and either stores a result or
 * shows a message dialog and keeps the form open. Cancelling stores null. setup must have run,
 * through one of the argument constructors, before the dialog is shown.
 */
package app.dialog;

import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.widget.Button;
import ralrarex.android.widget.Form;
import ralrarex.android.widget.Label;
import ralrarex.android.widget.TextInput;
import ralrarex.android.widget.Widget;

public final class InputDialog extends Form {
    private Label headerLabel;
    private TextInput textInput;
    private Button confirmButton;
    private Button cancelButton;

    private GameCanvas parentScreen;

    private String result;

    private String defaultValue;
    private String originalText;
    private int maxLength;

    private boolean finished;

    public InputDialog() {
    }

    /**
     * Uses a width limit of 14, which onAction checks through measureWidth on confirm.
     */
    public InputDialog(String title, String defaultText) {
        this.setup(title, defaultText, 14);
    }

    // the limit argument is not used; this variant always allows 12
    public InputDialog(String title, String defaultText, int limit) {
        this.setup(title, defaultText, 12);
    }

    /**
     * Builds the four child widgets and reads originalText back from the input after it is
     * constructed. The confirm check later compares against the text the input held at start. The
     * no-argument constructor never calls this, so it leaves every widget and the limit unset.
     */
    private void setup(String title, String defaultText, int maxLength) {
        this.defaultValue = defaultText;
        this.maxLength = maxLength;
        this.headerLabel = new Label(title);
        this.textInput = new TextInput(defaultText, 20);
        this.confirmButton = new Button("确定");
        this.cancelButton = new Button("返回");
        this.originalText = this.textInput.text;
        this.addChild(this.headerLabel);
        this.addChild(this.textInput);
        this.addChild(this.confirmButton);
        this.addChild(this.cancelButton);
    }

    /**
     * Blocks the calling thread and returns result once onAction ends the dialog.
     */
    public final String showForResult(GameCanvas gameCanvas) {
        // wait until the canvas clears flag 0x100000
        while ((gameCanvas.getKeyState() & 0x100000) != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }

        // finished is reset so a dialog can be shown again. result keeps its previous value until
        // onAction overwrites it.
        this.parentScreen = gameCanvas;
        this.finished = false;

        while (!this.finished) {
            super.update();
            IApplication.sleep(1);
        }

        return this.result;
    }

    @Override
    public final void onAction(Widget widget, int action) {
        // Only action 1 is handled. Any widget other than the confirm button that reports it, such
        // as cancel, ends the dialog with a null result.
        if (action == 1) {
            if (widget == this.confirmButton) {
                String text = this.textInput.text.replace('\n', ' ');
                // The checks run in order and each overwrites error. An empty entry therefore
                // reports 3 even if other checks failed, and a forbidden character outranks an
                // over-long text.
                int error = 0;
                if (measureWidth(text) > this.maxLength) {
                    error = 1;
                }

                if (text.indexOf("/") >= 0
                        || text.indexOf("|") >= 0
                        || text.indexOf("<") >= 0
                        || text.indexOf(">") >= 0
                        || text.indexOf("\\") >= 0) {
                    error = 2;
                }

                if (text.length() == 0) {
                    error = 3;
                }

                if (error == 0) {
                    this.result = text;
                    // Unchanged text returns defaultValue as given. Edited text is returned with a
                    // trailing backspace character appended, e.g. Rob becomes Rob followed by \b.
                    if (this.result.equals(this.originalText)) {
                        this.result = this.defaultValue;
                    } else {
                        this.result = this.result + "\b";
                    }

                    this.finished = true;
                } else if (error == 1) {
                    // Only the shown number is halved under Japanese, e.g. 14 is displayed as 7.
                    // The check above still uses the full maxLength.
                    int limit = this.maxLength;
                    if (LocaleStrings.isJapanese()) {
                        limit /= 2;
                    }

                    // These message dialogs leave finished false, so showForResult keeps looping
                    // and the text can be edited again.
                    Dialog dialog = new Dialog(1, "消息");
                    dialog.setMessage(StringUtil
                            .join(
                                    LocaleStrings.localize("请输入全角<0>个以内的文字")
                                    , String.valueOf(limit)));
                    dialog.show();
                } else if (error == 2) {
                    Dialog dialog = new Dialog(1, "消息");
                    dialog.setMessage("系统原因无法使用 / | < > \\ ");
                    dialog.show();
                } else if (error == 3) {
                    Dialog dialog = new Dialog(1, "消息");
                    dialog.setMessage("请输入名称");
                    dialog.show();
                }
            } else {
                this.result = null;
                this.finished = true;
            }

        }
    }
}
