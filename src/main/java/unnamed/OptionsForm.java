package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

/**
 * This form appears on MainMIDlet goto editOptionsCommand.
 * The index of each choice is the engine's angle mode and the canvas display mode.
 */
public final class OptionsForm extends Form {
    /**
     * The choice index is the stored value: 0 degrees, 1 radians, 2 grads, matching the engine's
     * angle modes.
     */
    private ChoiceGroup angleGroup = new ChoiceGroup("Angle", Choice.EXCLUSIVE,
            new String[] {"Degrees", "Radians", "Grads"}, null);
    /**
     * 0 LED, 1 LCD, matching the canvas display modes.
     */
    private ChoiceGroup displayGroup = new ChoiceGroup("Display", Choice.EXCLUSIVE,
            new String[] {"LED", "LCD"}, null);

    /** Creates a new instance of OptionsForm */
    public OptionsForm(String title) {
        super(title);
        append(angleGroup);
        append(displayGroup);
    }

    public final void loadOptions(CalcEngine engine, CalculatorCanvas canvas) {
        // Copies the current values into the form each time it opens, so choices left by a
        // cancelled edit are not shown again.
        angleGroup.setSelectedIndex(engine.angleMode, true);
        displayGroup.setSelectedIndex(canvas.displayMode, true);
    }

    public final void saveOptions(CalcEngine engine, CalculatorCanvas canvas) {
        engine.angleMode = angleGroup.getSelectedIndex();
        canvas.setMode(displayGroup.getSelectedIndex());
    }
}
