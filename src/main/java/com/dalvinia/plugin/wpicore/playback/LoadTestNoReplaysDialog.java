package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to let the user know that they are running a load test without
 * the possibility of test verification.
 *
 * The dialog presents the user with information explaining the problem
 * and provides the option of remembering the choice.
 */
public class LoadTestNoReplaysDialog
    extends RememberChoiceDialog
{
    /**
     * Create dialog for the given testcases.
     *
     * @param shell Shell.
     * @param testcases Set of String of testcase names.
     */
    public LoadTestNoReplaysDialog(Shell shell, Set<String> testcases)
    {
        super(shell, "c.w.p.w.p.LoadTestNoReplaysDialog");
        
        // The set is kept by reference and read only when the detailed message is built.
        _testcases = testcases;
    }


    /** {@inheritDoc} */
    @Override
    protected void performOkAction()
    {
        // Only the OK path sets this; any other close leaves it false.
        _ok_to_test = true;
    }

    /**
     * Returns true if the user wants to continue with the load test.
     *
     * @return true - indicates that the user is ok with the load test.
     */
    public boolean isOkToTest()
    {
        return _ok_to_test;
    }

    @Override
    protected String getDetailedMessage()
    {
        // Layout is detail, then each name on its own line, then detail2. For names {A, B} this
        // gives detail + "\nA\nB\n" + detail2.
        StringBuilder msg = new StringBuilder(com.aldelix.util.TextFactory.getText("LoadTestNoReplay.detail"));

        for(String name : _testcases)
        {
            msg.append("\n");
            msg.append(name);
        }

        msg.append("\n").append(com.aldelix.util.TextFactory.getText("LoadTestNoReplay.detail2"));

        return msg.toString();
    }

    private Set<String> _testcases;
    private boolean _ok_to_test = false;
}
