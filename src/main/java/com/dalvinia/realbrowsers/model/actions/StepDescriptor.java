/*
 * Catalogue of step types used both to build new steps and to recognize existing ones. Each
 * constant pairs a display template and image key with either a prototype BrowserAction, through
 * singleAction, or CompoundStep handling for SIMPLE_COMPOSITE. getDescriptor asks each entry of
 * ALL_DESCRIPTORS in turn and falls back to UNKNOWN. CURRENT_DESCRIPTORS is the narrower list
 * handed out for new steps; it omits HOVER, which ALL_DESCRIPTORS keeps so existing hover steps
 * are still recognized.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.util.SerializationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes a type of Step and creates new steps of that type.
 *
 */
public abstract class StepDescriptor {
	/**
	 * Stored raw. getDescription renders it through TranslatableTemplate.getTitleString on every
	 * call, while getTranslatableTemplate returns it untouched.
	 */
	private String _template_string;
	private String _image_key;

	public StepDescriptor(String description, String image_key) {
		_template_string = description;
		_image_key = image_key;
	}
	
	/** Returns the description. */
	@Override
	public String toString() {
		return getDescription();
	}
	
	/** Get the description, built from the template string. */
	public String getDescription() {
		return TranslatableTemplate.getTitleString(_template_string);
	}
	
	/** Get the original template string, with its placeholders. */
	public String getTranslatableTemplate() {
		return _template_string;
	}
	
	/** Get the key of the image for this step type. */
	public String getImageKey() {
		return _image_key;
	}
	
	/**
	 * This gets the list of StepDescriptors offered for creating new steps.
	 * @return the shared list of current descriptors.
	 */
	public static List<StepDescriptor> getCurrentDescriptors() {
		// The static field itself is returned, so any change a caller makes is seen by every later
		// caller.
		return CURRENT_DESCRIPTORS;
	}
	
	/**
	 * This finds a StepDescriptor for an arbitrary Step.
	 * @param stepsource the step to describe
	 */
	public static StepDescriptor getDescriptor(ToStep stepsource) {
		// The first match wins, and singleAction descriptors test with Class.isInstance, which
		// also accepts subclasses. A descriptor whose prototype class is a supertype of another's
		// must therefore come after it in ALL_DESCRIPTORS.
		for (StepDescriptor desc : ALL_DESCRIPTORS) {
			if (desc.is(stepsource)) {
				return desc;
			}
		}
		return UNKNOWN;
	}
	
	public abstract boolean is(ToStep step);
	public abstract Step create(Object previous);
	
	/**
	 * A null prototype gives a descriptor that matches nothing and whose create throws; UNKNOWN is
	 * built that way. metrics_on_by_default becomes each created step's metrics flag.
	 */
	public static StepDescriptor singleAction(final BrowserAction prototype, String description, String image_key, boolean metrics_on_by_default) {
		return new StepDescriptor(description, image_key) {
			@Override
			public boolean is(ToStep stepsource) {
				if (prototype == null) return false;
				return prototype.getClass().isInstance(stepsource.toStep().getAction());
			}

			@Override
			public Step create(Object previous_object) {
				if (prototype == null) throw new UnsupportedOperationException("unable");
				SingleActionStep old_step = null;
				// A ToStep is first turned into its Step. The old locator is carried over only
				// when that Step is a SingleActionStep and both its action and the new action are
				// ElementActions.
				if (previous_object instanceof ToStep) {
					previous_object = ((ToStep) previous_object).toStep();
				}
				if (previous_object instanceof SingleActionStep) {
					old_step = (SingleActionStep) previous_object;
				}
				// The prototype is shared by every call, and setLocator below acts on the result
				// of SerializationUtils.copy, not on the prototype.
				BrowserAction new_action = SerializationUtils.copy(prototype);
				if (old_step != null) {
					// copy over the locator if the old step had one and the new one
					// has one too
					if (old_step.getAction() instanceof ElementAction && new_action instanceof ElementAction) {
						((ElementAction)new_action).setLocator(((ElementAction) old_step.getAction()).getLocator());
					}
				}
				// previous_object is cast to Step here, so it must be null, a Step or a ToStep
				// (already unwrapped above); any other object fails with ClassCastException.
				SingleActionStep result = new SingleActionStep((Step) previous_object, new_action);
				result.setMetricsEnabled(metrics_on_by_default);
				return result;
			}
		};
	}
	
	/**
	 * Only GOTO, CLICK and DOUBLE_CLICK pass true, so only the steps they create start with
	 * metrics enabled.
	 */
	public static final StepDescriptor GOTO = singleAction(new GotoUrlAction(), TextFactory.getText("action.goto"), "action-goto.png", true);
	public static final StepDescriptor CLICK = singleAction(new ClickElementAction(), TextFactory.getText("action.click"), "action-click.png", true);
	public static final StepDescriptor DOUBLE_CLICK = singleAction(new DoubleClickElementAction(), TextFactory.getText("action.double_click"), "action-click.png", true);
	public static final StepDescriptor TYPE = singleAction(new EnterTextAction(), TextFactory.getText("action.type"), "action-type.png", false);
	/**
	 * BLANK_IMAGE is a compile-time constant, so it is already set here although it is declared at
	 * the end of the class.
	 */
	public static final StepDescriptor THINK = singleAction(new ThinkAction(), TextFactory.getText("action.think"), StepDescriptor.BLANK_IMAGE, false);
	public static final StepDescriptor SELECT_FRAME = singleAction(new SelectFrameAction(), TextFactory.getText("action.frame"), "action-select-frame.png", false);
	public static final StepDescriptor SELECT_DEFAULT_FRAME = singleAction(new SelectDefaultFrameAction(), TextFactory.getText("action.default_frame"), "action-select-frame.png", false);
	public static final StepDescriptor SELECT_OPTION = singleAction(new SelectOptionAction(), TextFactory.getText("action.option"), "action-select-option.png", false);
	/**
	 * Uses the same text key and image as MOVE_MOUSE, so both show the same description.
	 */
	@Deprecated
	public static final StepDescriptor HOVER = singleAction(new HoverAction(), TextFactory.getText("action.move_mouse"), "action-mouse.png", false);
	public static final StepDescriptor MOVE_MOUSE = singleAction(new MoveMouseAction(), TextFactory.getText("action.move_mouse"), "action-mouse.png", false);
	public static final StepDescriptor BACK = singleAction(new BackAction(), TextFactory.getText("action.back"), "action-back.png", false);
	public static final StepDescriptor FORWARD = singleAction(new ForwardAction(), TextFactory.getText("action.forward"), "action-forward.png", false);
	public static final StepDescriptor NEW_WINDOW = singleAction(new SwitchToNewWindowAction(), TextFactory.getText("action.new_window"), "action-new-window.png", false);
	public static final StepDescriptor CLOSE_WINDOW = singleAction(new ReturnToPreviousWindowAction(), TextFactory.getText("action.close_window"), "action-close-window.png", false);
	public static final StepDescriptor VERIFY = singleAction(new VerifyAction(), TextFactory.getText("action.verify"), "action-verify.png", false);
	
	public static final StepDescriptor INJECT_SCRIPT = singleAction(new ExecuteScriptAction(), TextFactory.getText("action.inject_script"), "action-execute-script.png", false);
	public static final StepDescriptor EXECUTE_SCRIPT = singleAction(new ScriptedAction(), TextFactory.getText("action.execute_script"), "action-execute-script.png", false);

	public static final StepDescriptor EXTRACT = singleAction(new ExtractAction(), TextFactory.getText("action.extract"), "action-extract-value.png", false);
	public static final StepDescriptor DO_NOTHING = singleAction(new DoNothingAction(), TextFactory.getText("action.do_nothing"), "action-blank.png", false);
	/**
	 * Matches any step whose Step form is a CompoundStep. Unlike singleAction, create does not
	 * unwrap a ToStep. Only an actual Step is passed on, with Collections.emptyList() as the
	 * second argument; anything else, null included, gives a plain CompoundStep().
	 */
	public static final StepDescriptor SIMPLE_COMPOSITE = new StepDescriptor(TextFactory.getText("step.composite"), "group.png") {
		@Override
		public boolean is(ToStep step) {
			return (step.toStep() instanceof CompoundStep);
		}

		@Override
		public Step create(Object previous) {
			if (previous instanceof Step) {
				return new CompoundStep((Step)previous, Collections.<Step>emptyList());
			} else {
				return new CompoundStep();
			}
		}

		
	};

	/**
	 * Not added to either list, so it is never handed out as a type and is only the fallback of
	 * getDescriptor.
	 */
	public static final StepDescriptor UNKNOWN = singleAction(null, TextFactory.getText("action.unknown"), "action-unknown.png", false);
	
	/**
	 * Static initializers run in textual order, so both lists are filled after every descriptor
	 * constant above exists; moving these blocks above the constants would add nulls.
	 */
	private static List<StepDescriptor> CURRENT_DESCRIPTORS = new ArrayList<>();
	static {
		CURRENT_DESCRIPTORS.add(GOTO);
		CURRENT_DESCRIPTORS.add(CLICK);
		CURRENT_DESCRIPTORS.add(DOUBLE_CLICK);
		CURRENT_DESCRIPTORS.add(TYPE);
		CURRENT_DESCRIPTORS.add(MOVE_MOUSE);
		CURRENT_DESCRIPTORS.add(SELECT_OPTION);
		CURRENT_DESCRIPTORS.add(BACK);
		CURRENT_DESCRIPTORS.add(FORWARD);
		CURRENT_DESCRIPTORS.add(VERIFY);
		CURRENT_DESCRIPTORS.add(SELECT_FRAME);
		CURRENT_DESCRIPTORS.add(SELECT_DEFAULT_FRAME);
		CURRENT_DESCRIPTORS.add(NEW_WINDOW);
		CURRENT_DESCRIPTORS.add(CLOSE_WINDOW);
		CURRENT_DESCRIPTORS.add(INJECT_SCRIPT);
		CURRENT_DESCRIPTORS.add(EXECUTE_SCRIPT);
		CURRENT_DESCRIPTORS.add(EXTRACT);
		CURRENT_DESCRIPTORS.add(THINK);
		CURRENT_DESCRIPTORS.add(DO_NOTHING);
		CURRENT_DESCRIPTORS.add(SIMPLE_COMPOSITE);
	}
	
	/**
	 * Its order decides matching in getDescriptor and is independent of the order in
	 * CURRENT_DESCRIPTORS, which is what getCurrentDescriptors returns.
	 */
	private static List<StepDescriptor> ALL_DESCRIPTORS = new ArrayList<>();
	static {
		ALL_DESCRIPTORS.add(GOTO);
		ALL_DESCRIPTORS.add(CLICK);
		ALL_DESCRIPTORS.add(DOUBLE_CLICK);
		ALL_DESCRIPTORS.add(TYPE);
		ALL_DESCRIPTORS.add(THINK);
		ALL_DESCRIPTORS.add(VERIFY);
		ALL_DESCRIPTORS.add(SELECT_DEFAULT_FRAME);
		ALL_DESCRIPTORS.add(SELECT_FRAME);
		ALL_DESCRIPTORS.add(SELECT_OPTION);
		ALL_DESCRIPTORS.add(HOVER);
		ALL_DESCRIPTORS.add(MOVE_MOUSE);
		ALL_DESCRIPTORS.add(BACK);
		ALL_DESCRIPTORS.add(FORWARD);
		ALL_DESCRIPTORS.add(NEW_WINDOW);
		ALL_DESCRIPTORS.add(CLOSE_WINDOW);
		ALL_DESCRIPTORS.add(INJECT_SCRIPT);
		ALL_DESCRIPTORS.add(EXECUTE_SCRIPT);
		ALL_DESCRIPTORS.add(EXTRACT);
		ALL_DESCRIPTORS.add(DO_NOTHING);
		ALL_DESCRIPTORS.add(SIMPLE_COMPOSITE);
	}
	
	/**
	 * These repeat literals written inline in the descriptor declarations above, so changing a
	 * value here changes no descriptor.
	 */
	private static final String IMAGE_GOTO = "action-goto.png";
	private static final String IMAGE_CLICK = "action-click.png";
	private static final String IMAGE_MOUSE = "action-mouse.png";
	private static final String IMAGE_TYPE = "action-type.png";
	private static final String IMAGE_SELECT_FRAME = "action-select-frame.png";
	private static final String IMAGE_SELECT_OPTION = "action-select-option.png";
	private static final String IMAGE_BACK = "action-back.png";
	private static final String IMAGE_FORWARD = "action-forward.png";
	private static final String IMAGE_NEW_WINDOW = "action-new-window.png";
	private static final String IMAGE_CLOSE_WINDOW = "action-close-window.png";
	private static final String IMAGE_VERIFY = "action-verify.png";
	private static final String IMAGE_UNKNOWN = "action-unknown.png";
	private static final String IMAGE_EXECUTE_SCRIPT = "action-execute-script.png";
	private static final String IMAGE_EXTRACT_VALUE = "action-extract-value.png";
	private static final String IMAGE_GROUP = "group.png";
	public static final String BLANK_IMAGE = "action-blank.png";
	public static final int ICON_WIDTH = 16;

	
}
