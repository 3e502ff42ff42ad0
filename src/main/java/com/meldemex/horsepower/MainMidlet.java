package com.meldemex.horsepower;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.CalcEngine;
import unnamed.CalculatorCanvas;
import unnamed.DataRecord;
import unnamed.OptionsForm;
import unnamed.RegistersForm;
import unnamed.ResultForm;
import unnamed.StateStore;
import unnamed.TimeValueForm;

/**
 * MIDlet class of simple calculator.
 * Display calculator and set options through graphical menu system
 *
 */
public class MainMidlet extends MIDlet implements CommandListener {
    public static final boolean DEBUG = false;    
    private CalcEngine stateMachine = null;
    private CalculatorCanvas calcCanvas;
    private OptionsForm optionsForm;
    private ResultForm stackForm;
    private RegistersForm registersForm;
    private TimeValueForm financialForm;
    private Command editOptionsCommand;
    private Command optionsSaveCommand;
    private Command stackCommand;
    private Command registersCommand;
    private Command financialCommand;
    private Command resetCommand;
    private Command cancelCommand;

    public void handleStateMachineEvent(int eventStatus) {
        System.out.println("Event: " + eventStatus);
    }

    private void restoreState() {
        StateStore stateStore = null;
        try {
            // Opening with create set to true, so a failure here means the store could not be
            // opened at all; the engine is then reset to defaults and nothing else is restored.
            stateStore = new StateStore("options");
        } catch (RecordStoreException ex) {
            // set initial state for a first run
            getStateMachine().reset();
            return;
        }
        // A failure inside the engine load is ignored so that the canvas options below are still
        // restored.
        try {
            getStateMachine().loadState(stateStore);
        } catch (Exception ex) {
            // ignore
        }

        try {
            DataRecord drec;
            // Any failure while reading the saved display mode, including a missing record, falls
            // back to mode 0 rather than aborting the restore.
            int[] rd;

            // readRecord returns null when the record does not exist; the resulting
            // NullPointerException is caught below and treated like any other read failure.
            drec = stateStore.readRecord("canvasOptions");
            rd = drec.readIntArray(1);
            if (rd != null) {
                int i = 0;
                // Only the first int of the record is used, matching the single value written in
                // saveState.
                getCalcCanvas().setMode(rd[i++]);
            }
        } catch (Exception ex) {
            // setting default setting
            getCalcCanvas().setMode(0);
        }

        // The store is closed even after a failed read, since both reads above catch their own
        // exceptions.
        try {
            stateStore.close();
        } catch (Exception ex2) {
            System.out.println("Error closing store: " + ex2);
        }
        // Repaint so the restored mode and engine strings are shown without waiting for input.
        getCalcCanvas().repaint();
    }

    /**
     * The store opened here is closed again at the end; any failure is printed and swallowed,
     * so a save error never interrupts pause or exit.
     */
    private void saveState() {
        StateStore stateStore = null;
        try {
            stateStore = new StateStore("options");
            // The engine writes its own records first; the canvas options record shares the same
            // "options" store.
            getStateMachine().saveState(stateStore);
            DataRecord drec = new DataRecord("canvasOptions");
            // Record layout must match restoreState, one int holding the canvas display mode.
            drec.writeIntArray(new int[]{
                        // int
                        getCalcCanvas().displayMode,
            });
            stateStore.writeRecord(drec);
        } catch (Exception ex) {
            System.out.println("Error saving state: " + ex);
        }
        if (stateStore != null) {
            stateStore.close();
        }
    }

    private void showCalcCanvas() {
        getDisplay().setCurrent(getCalcCanvas());
    }

    /**
     * Returns the display for this MIDlet, used by all forms of this midlet.
     * @return display used for all forms of this MIDlet
     */
    public javax.microedition.lcdui.Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits the MIDlet.
     */
    public void exitMIDlet() {
        // Clear the current screen before destroyApp saves state, so no displayable is left
        // showing while the MIDlet shuts down.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Cancel is shared by every form and always returns to the calculator, so it is tested before
     * the source displayable.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            showCalcCanvas();
        } else if (d == calcCanvas) {
            if (c == editOptionsCommand) {
                // Options are loaded fresh from the engine and canvas on each visit, so the form
                // never shows stale values.
                getOptionsForm().loadOptions(getStateMachine(),getCalcCanvas());
                getDisplay().setCurrent(getOptionsForm());
            } else if (c == stackCommand) {
                // Each view form is refilled from the engine just before it is shown, because the
                // forms keep no live link to the engine.
                getViewStackForm().showValues(getStateMachine());
                getDisplay().setCurrent(getViewStackForm());
            } else if (c == registersCommand) {
                getViewStorageRegistersForm().showRegisters(getStateMachine());
                getDisplay().setCurrent(getViewStorageRegistersForm());
            } else if (c == financialCommand) {
                getViewFinancialRegistersForm().showValues(getStateMachine());
                getDisplay().setCurrent(getViewFinancialRegistersForm());
            } else if (c == resetCommand) {
                // reset
                getStateMachine().reset();
                // Reset changes the engine strings, so the canvas must refresh to show the cleared
                // stack.
                getCalcCanvas().refresh();
            }
        } else if (d == optionsForm && c == optionsSaveCommand) {
            // commit changes, return to calculator
            getOptionsForm().saveOptions(getStateMachine(), getCalcCanvas());
            // save state changes
            saveState();
            getDisplay().setCurrent(getCalcCanvas());
        }
    }

    /**
     * Returns an initiliazed instance of calcCanvas component.
     * @return the displayable object used by this application
     */
    public CalculatorCanvas getCalcCanvas() {
        // Lazy creation; restoreState below calls getCalcCanvas again, which is safe only because
        // calcCanvas is assigned before that call.
        if (calcCanvas == null) {
            // Initialize the canvas
            calcCanvas = new CalculatorCanvas();
            calcCanvas.addCommand(getEditOptionsCommand());
            calcCanvas.addCommand(getViewStackCommand());
            calcCanvas.addCommand(getViewStorageRegistersCommand());
            calcCanvas.addCommand(getViewFinancialRegistersCommand());
            calcCanvas.addCommand(getResetCommand());
            calcCanvas.setCommandListener(this);

            // The engine must be attached before restoreState, which loads state into this same
            // engine and sets the canvas mode.
            calcCanvas.engine = getStateMachine();
            // restore previous state
            restoreState();
        }
        return calcCanvas;
    }

    /**
     * Returns an initiliazed instance of viewStackForm component.
     * @return the displayable object used by this application
     */
    public ResultForm getViewStackForm() {
        if (stackForm == null) {
            // Initialize the Form
            stackForm = new ResultForm("Stack");
            stackForm.addCommand(getCancelReturnToCalcCommand());
            stackForm.setCommandListener(this);
        }
        return stackForm;
    }

    /**
     * Returns a newly initiliazed instance of viewStackCommand component.
     * @return the command used by this application
     */
    public Command getViewStackCommand() {
        if (stackCommand == null) {
            stackCommand = new Command("Stack", Command.ITEM, 1);
        }
        return stackCommand;
    }

    /**
     * Returns an initiliazed instance of optionsForm component.
     * @return the displayable object used by this application
     */
    public OptionsForm getOptionsForm() {
        if (optionsForm == null) {
            // Initialize the Form
            optionsForm = new OptionsForm("Options");
            optionsForm.addCommand(getOptionsSaveCommand());
            optionsForm.addCommand(getCancelReturnToCalcCommand());
            optionsForm.setCommandListener(this);
        }
        return optionsForm;
    }

    /**
     * Returns a newly initiliazed instance of optionsSaveCommand component.
     * @return the command used by this application
     */
    public Command getOptionsSaveCommand() {
        if (optionsSaveCommand == null) {
            // Typed BACK so the device places OK in its back position; the label still reads OK
            // and it commits changes.
            optionsSaveCommand = new Command("OK", Command.BACK, 1);
        }
        return optionsSaveCommand;
    }

    /**
     * Returns a newly initiliazed instance of editOptionsCommand component.
     * @return the command used by this application
     */
    public Command getEditOptionsCommand() {
        if (editOptionsCommand == null) {
            editOptionsCommand = new Command("Options", Command.ITEM, 1);
        }
        return editOptionsCommand;
    }

    /**
     * Returns a newly initiliazed instance of resetCommand component.
     * @return the command used by this application
     */
    public Command getResetCommand() {
        if (resetCommand == null) {
            resetCommand = new Command("Reset", Command.ITEM, 1);
        }
        return resetCommand;
    }

    /**
     * Returns an initiliazed instance of RegistersForm component.
     * @return the displayable object used by this application
     */
    public RegistersForm getViewStorageRegistersForm() {
        if (registersForm == null) {
            // Initialize the Form
            registersForm = new RegistersForm("Registers");
            registersForm.addCommand(getCancelReturnToCalcCommand());
            registersForm.setCommandListener(this);
        }
        return registersForm;
    }

    /**
     * Returns a newly initiliazed instance of viewStorageRegistersCommand component.
     * @return the command used by this application
     */
    public Command getViewStorageRegistersCommand() {
        if (registersCommand == null) {
            registersCommand = new Command("Registers", Command.ITEM, 1);
        }
        return registersCommand;
    }

    /**
     * Returns an initiliazed instance of timeValueForm component.
     * @return the displayable object used by this application
     */
    public TimeValueForm getViewFinancialRegistersForm() {
        if (financialForm == null) {
            // Initialize the Form
            financialForm = new TimeValueForm("Financial");
            financialForm.addCommand(getCancelReturnToCalcCommand());
            financialForm.setCommandListener(this);
        }
        return financialForm;
    }

    /**
     * Returns a newly initiliazed instance of viewFinancialRegistersCommand component.
     * @return the command used by this application
     */
    public Command getViewFinancialRegistersCommand() {
        if (financialCommand == null) {
            financialCommand = new Command("Financial", Command.ITEM, 1);
        }
        return financialCommand;
    }

    /**
     * Returns a newly initiliazed instance of cancelReturnToCalcCommand component.
     * @return the command used by this application
     */
    public Command getCancelReturnToCalcCommand() {
        if (cancelCommand == null) {
            // One shared Cancel instance is added to every form; commandAction relies on this
            // identity to recognise it.
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelCommand;
    }

    /** This method is called when the MIDlet must be started.
     * This application displays the calculator canvas.
     */
    public void startApp() {
        showCalcCanvas();
        // The renderer is ensured on every start, because pauseApp releases canvas resources and
        // startApp runs again on resume.
        getCalcCanvas().ensureRenderer();
    }

    /** This method is called when application must temporarily stop.
     * Saves the state and releases the canvas resources.
     */
    public void pauseApp() {
        // State is saved on pause as well as on destroy, since a paused MIDlet may be destroyed
        // without another callback.
        saveState();
        getCalcCanvas().releaseResources();
    }

    /** This method is called when application must terminate.
     * Saves the state and releases the canvas resources.
     * @param unconditional is True if cleanup is unconditional
     */
    public void destroyApp(boolean unconditional) {
        // Also reached through exitMIDlet, so an explicit exit saves state the same way a system
        // shutdown does.
        saveState();
        getCalcCanvas().releaseResources();
    }

    /** This method returns main state machine of this application,
     * creating it on first use.
     * @return the stateMachine
     */
    public CalcEngine getStateMachine() {
        // Lazy creation; the engine constructor already calls reset, so angle mode 0 here repeats
        // the default.
        if (stateMachine == null) {
            setStateMachine(new CalcEngine());
            getStateMachine().angleMode = 0;
        }
        return stateMachine;
    }

    /**
     * Sets the stateMachine.
     * @param sm the stateMachine to set
     */
    public void setStateMachine(CalcEngine sm) {
        this.stateMachine = sm;
    }
}
