package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * This form appears on MainMIDlet goto viewStorageRegistersCommand.
 * This form is a simple display of the registers. It is used to display
 * storage register values.
 */
public final class RegistersForm extends Form {
    /** Creates a new instance of RegistersForm */
    public RegistersForm(String title) {
        super(title);
    }

    public final void showRegisters(CalcEngine mainStateMachine) {
        StringItem item;
        CalcState register;
        String text;
        for (int i = 0; i < 20; i++) {
            // Registers 10 to 19 are labelled R.0 to R.9, matching the point prefix used for
            // entry.
            String label = "R"
                    + (i < 10 ? Integer.toString(i) : "." + Integer.toString(i - 10));
            register = mainStateMachine.getStorageRegister(i);
            text = register.toString();
            item = new StringItem(label, text);
            // The first call appends all items and later calls replace them in place, so the form
            // stays at 20 items.
            if (i >= size()) {
                append(item);
            } else {
                set(i, item);
            }
        }
    }
}
