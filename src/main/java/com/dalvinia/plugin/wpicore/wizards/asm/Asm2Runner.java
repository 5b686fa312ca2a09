/*
 * Runs field assignment detection and application on one test case as a wizard operation. It first
 * asks for DEMO mode on the display thread and stops if LITE is granted. Then the mapper finds
 * assignments and an apply command writes them into the test case. Progress is sized as the
 * mapper's step count plus one for the apply step. Cancellation during finding surfaces as
 * InterruptedException, and failures while applying surface as InvocationTargetException.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ProgressListenerAdapter;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.trainer.playback.fields.asm2.ApplyFieldAssignmentMapCommand;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentMapper;
import com.dalvinia.util.progress.CancelledOperationException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/** Runs the asm2 process, writing output into _testcase */
public class Asm2Runner extends PrioritizedFinishable {
    private final HTTPTestCase _testcase;

    public Asm2Runner(HTTPTestCase httptc) {
	_testcase = httptc;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
	    InterruptedException {

	// A one-element array lets the anonymous Runnable pass its result back, since it may only
	// capture final locals.
	final boolean[] mode_ok = new boolean[] { true };
	// syncExec blocks until the mode request has run on the display thread, so mode_ok is set
	// before it is read.
	Display.getDefault().syncExec(new Runnable() {
	    @Override
	    public void run() {
		// Only a LITE answer stops the run; any other returned mode lets it continue.
		if (ApplicationMode.getInstance().requestNewMode(ApplicationMode.Mode.DEMO, _testcase) == ApplicationMode.Mode.LITE) {
		    mode_ok[0] = false;
		}
	    }
	});
	if (!mode_ok[0]) {
	    throw new InterruptedException("Not in professional (or demo) mode.");
	}

	FieldAssignmentMapper mapper = new FieldAssignmentMapper(new FieldAssignmentDetectorContext(), _testcase);

	// For example, if the mapper reports 40 steps, the task gets 41 units of work.
	monitor.beginTask(TextFactory.getText("ASMWizard.autoconfig"),
		mapper.countAssignmentProgressSteps() + getMapApplicationWorkToDo());
	try {

	    // The adapter forwards the mapper's progress reports to the wizard's monitor.
	    mapper.setProgressListener(new ProgressListenerAdapter(monitor));
	    try {
		monitor.subTask(TextFactory.getText("Asm2Runner.finding"));
		mapper.findAssignments();
	    } catch (CancelledOperationException e) {
		// InterruptedException has no constructor that takes a cause, so initCause keeps the
		// cancellation attached.
		InterruptedException interrupted = new InterruptedException();
		interrupted.initCause(e);
		throw interrupted;
	    }

	    monitor.subTask(TextFactory.getText("Asm2Runner.applying"));
	    try {
		ApplyFieldAssignmentMapCommand.createApplyAsmCommand(mapper)
			.execute();
	    } catch (Exception e) {
		throw new InvocationTargetException(e);
	    }

	} finally {
	    // In the finally block so the monitor is closed on success, cancellation or error.
	    monitor.done();
	}
    }

    /**
     * One unit of work is reserved for applying the map.
     */
    private static int getMapApplicationWorkToDo() {
	return 1;
    }
}
