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
 * Describes one kind of step for the editor: its display template, icon key, how to recognise a
 * matching step and how to create a new one. Instances are shared constants.
 */
public abstract class StepDescriptor
{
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
  
  /**
   * Constructor.
   * 
   * @param template_string The translatable template string defining the string representation of the action.
   * @param id The icon id.
   */
  public StepDescriptor(String template_string, String id)
  {
    _template_string = template_string;
    _image_key = id;
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return getDescription();
  }
  
  /**
   * @return The description of the action.
   */
  public String getDescription()
  {
    return TranslatableTemplate.getTitleString(_template_string);
  }
  
  /**
   * @return The translatable string representation of the action.
   */
  public String getTranslatableTemplate()
  {
    return _template_string;
  }
  
  /**
   * @return The action image.
   */
  public String getImageKey()
  {
    return _image_key;
  }
  
  /**
   * @return A list of all current action classes that can be selected for editing (i.e., not deprecated, but backwards
   *         compatible).
   */
  public static List<StepDescriptor> getCurrentDescriptors()
  {
    return CURRENT_DESCRIPTORS;
  }
  
  /**
   * Determine the most appropriate step descriptor for the given step.
   * 
   * @param step The step.
   * @return The matching descriptor, or UNKNOWN if no descriptor is appropriate.
   */
  public static StepDescriptor getDescriptor(ToStep step)
  {
    // The first descriptor whose is() accepts the step wins, so the order of ALL_DESCRIPTORS
    // decides ties. Matching uses isInstance, so a descriptor listed earlier for a superclass
    // action would shadow one listed later for its subclass.
    for(StepDescriptor desc : ALL_DESCRIPTORS)
    {
      if(desc.is(step))
      {
        return desc;
      }
    }
    // UNKNOWN is not in ALL_DESCRIPTORS and its is() always returns false, so it is reached only
    // here as the fallback.
    return UNKNOWN;
  }
  
  /**
   * Determine whether the concrete instance of this descriptor will handle the specific step.
   * 
   * @param action The step to be handled.
   * @return True if the step can be handled by this instance.
   */
  public abstract boolean is(ToStep action);
  
  /**
   * Create an instance of the step this descriptor defines the behaviour for.
   * 
   * @param action The previous step to copy related information from for the new step, or null
   * @return A new step.
   */
  public abstract Step create(Object action);
  
  /**
   * Create a step descriptor for a single action.
   * 
   * @param prototype The action prototype (used for "is" and to create instances to represent it).
   * @param description The 'englishy' description.
   * @param image_key The id of the UI image to present in representation of the action.
   * @param metrics_on_by_default Whether the metrics checkbox is checked by default for this action.
   * @return A new instance of the action descriptor.
   */
  public static StepDescriptor singleAction(final BrowserAction prototype, String description, String image_key,
      final boolean metrics_on_by_default)
  {
    return new StepDescriptor(description, image_key)
    {
      @Override
      public boolean is(ToStep step)
      {
        // Only UNKNOWN has a null prototype. It matches no step and cannot create one.
        if(prototype == null)
        {
          return false;
        }
        return prototype.getClass().isInstance(step.toStep().getAction());
      }
      
      @Override
      public Step create(Object previous)
      {
        if(prototype == null)
        {
          throw new UnsupportedOperationException("unable");
        }
        
        SingleActionStep old_step = null;
        
        // previous may be null, a Step, or a ToStep wrapper. A wrapper is unwrapped first so that
        // the locator and the position can be taken from the real step.
        if(previous instanceof ToStep)
        {
          previous = ((ToStep)previous).toStep();
        }
        
        if(previous instanceof SingleActionStep)
        {
          old_step = (SingleActionStep)previous;
        }
        
        // The prototype is shared by every step this descriptor creates, so the new action is
        // built from a copy rather than from the prototype itself.
        BrowserAction new_action = SerializationUtils.copy(prototype);
        
        // The locator is carried over only when both the old and the new action target an element.
        // For example, changing a Click step into a Type step keeps the same element.
        if(old_step != null && old_step.getAction() instanceof ElementAction && new_action instanceof ElementAction)
        {
          ((ElementAction)new_action).setLocator(((ElementAction)old_step.getAction()).getLocator());
        }
        
        // previous must be null, a Step or a ToStep by this point; any other object fails this
        // cast.
        SingleActionStep result = new SingleActionStep((Step)previous, new_action);
        result.setMetricsEnabled(metrics_on_by_default);
        
        return result;
      }
    };
  };
  
  /**
   * Static initialisers run in textual order, so every descriptor constant must be declared above
   * the static blocks that build the lists. Otherwise those lists would hold nulls.
   */
  public static final StepDescriptor GOTO = singleAction(new GotoUrlAction(), TextFactory.getText("action.goto"),
      IMAGE_GOTO, true);
  
  public static final StepDescriptor CLICK = singleAction(new ClickElementAction(), TextFactory.getText("action.click"),
      IMAGE_CLICK, true);
  
  public static final StepDescriptor TYPE = singleAction(new EnterTextAction(), TextFactory.getText("action.type"),
      IMAGE_TYPE, false);
  
  public static final StepDescriptor THINK = singleAction(new ThinkAction(), TextFactory.getText("action.think"),
      BLANK_IMAGE, false);
  
  public static final StepDescriptor SELECT_FRAME = singleAction(new SelectFrameAction(),
      TextFactory.getText("action.frame"), IMAGE_SELECT_FRAME, false);
  
  public static final StepDescriptor SELECT_DEFAULT_FRAME = singleAction(new SelectDefaultFrameAction(),
      TextFactory.getText("action.default_frame"), IMAGE_SELECT_FRAME, false);
  
  public static final StepDescriptor SELECT_OPTION = singleAction(new SelectOptionAction(),
      TextFactory.getText("action.option"), IMAGE_SELECT_OPTION, false);
  
  /**
   * Deprecated, and kept only in ALL_DESCRIPTORS, so that existing HoverAction steps still resolve
   * but are never offered for new steps. It shares its text and icon with MOVE_MOUSE.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  public static final StepDescriptor HOVER = singleAction(new HoverAction(), TextFactory.getText("action.move_mouse"),
      IMAGE_MOUSE, false);
  
  public static final StepDescriptor MOVE_MOUSE = singleAction(new MoveMouseAction(),
      TextFactory.getText("action.move_mouse"), IMAGE_MOUSE, false);
  
  public static final StepDescriptor BACK = singleAction(new BackAction(), TextFactory.getText("action.back"), IMAGE_BACK,
      false);
  
  public static final StepDescriptor FORWARD = singleAction(new ForwardAction(), TextFactory.getText("action.forward"),
      IMAGE_FORWARD, false);
  
  public static final StepDescriptor NEW_WINDOW = singleAction(new SwitchToNewWindowAction(),
      TextFactory.getText("action.new_window"), IMAGE_NEW_WINDOW, false);
  
  public static final StepDescriptor CLOSE_WINDOW = singleAction(new ReturnToPreviousWindowAction(),
      TextFactory.getText("action.close_window"), IMAGE_CLOSE_WINDOW, false);
  
  public static final StepDescriptor VERIFY = singleAction(new VerifyAction(), TextFactory.getText("action.verify"),
      IMAGE_VERIFY, false);
  
  public static final StepDescriptor INJECT_SCRIPT = singleAction(new ExecuteScriptAction(),
      TextFactory.getText("action.inject_script"), IMAGE_EXECUTE_SCRIPT, false);
  
  public static final StepDescriptor EXECUTE_SCRIPT = singleAction(new ScriptedAction(),
      TextFactory.getText("action.execute_script"), IMAGE_EXECUTE_SCRIPT, false);
  
  public static final StepDescriptor EXTRACT = singleAction(new ExtractAction(), TextFactory.getText("action.extract"),
      IMAGE_EXTRACT_VALUE, false);
  
  public static final StepDescriptor DO_NOTHING = singleAction(new DoNothingAction(),
      TextFactory.getText("action.do_nothing"), BLANK_IMAGE, false);
  
  /**
   * Matches any CompoundStep. create() starts with no children and takes over the previous step
   * only when it is a Step; otherwise it returns an empty compound.
   */
  public static final StepDescriptor SIMPLE_COMPOSITE = new StepDescriptor(TextFactory.getText("step.composite"),
      IMAGE_GROUP)
  {
    @Override
    public boolean is(ToStep action)
    {
      return action.toStep() instanceof CompoundStep;
    }
    
    @Override
    public Step create(Object action)
    {
      if(action instanceof Step)
      {
        return new CompoundStep((Step)action, Collections.<Step>emptyList());
      }
      return new CompoundStep();
    }
  };
  
  /**
   * Built with a null prototype, so it never matches and throws if asked to create a step.
   */
  public static final StepDescriptor UNKNOWN = singleAction(null, TextFactory.getText("action.unknown"), IMAGE_UNKNOWN,
      false);
  
  /**
   * All current descriptors that can be selected for editing.
   */
  private static List<StepDescriptor> CURRENT_DESCRIPTORS;
  static
  {
    // Only these descriptors are offered for editing. HOVER and UNKNOWN are deliberately absent.
    CURRENT_DESCRIPTORS = new ArrayList<StepDescriptor>();
    CURRENT_DESCRIPTORS.add(GOTO);
    CURRENT_DESCRIPTORS.add(CLICK);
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
   * A list of all action descriptors (i.e., including deprecated, but backwards compatible, ones).
   */
  private static List<StepDescriptor> ALL_DESCRIPTORS;
  static
  {
    // Lookup order for getDescriptor(). This list includes the deprecated HOVER so that old steps
    // still resolve, and excludes UNKNOWN, which is the fallback.
    ALL_DESCRIPTORS = new ArrayList<StepDescriptor>();
    ALL_DESCRIPTORS.add(GOTO);
    ALL_DESCRIPTORS.add(CLICK);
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
  
  private String _template_string;
  
  private String _image_key;
}
