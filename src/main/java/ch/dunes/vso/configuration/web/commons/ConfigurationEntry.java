package ch.dunes.vso.configuration.web.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class is a base for all configuration panel used in the configuration process in the VSO Web Tools.
 * 
 * <p>
 * 
 * An entry handles validation via the <i>validate</i> method. The result of this method is stored in the entry and may be used to determine its 
 * status.
 * 
 * @see ch.dunes.vso.configuration.web.commons.ConfigurationPanel#getStatus()
 * 
 */
public class ConfigurationEntry {

	// private variables
	private static Logger log = Logger.getLogger(ConfigurationEntry.class);

	// body
	
	/**
	 * An integer value used to define states.
	 */
	public static final int STATE_TESTING = 100 ;
	
	/**
	 * An integer value used to define states.
	 */
	public static final int STATE_NOT_YET_TESTED = 0 ;
	
	/**
	 * An integer value used to define states.
	 */
	public static final int STATE_TESTING_OK = 1 ;
	/**
	 * An integer value used to define states.
	 */
	public static final int STATE_TESTING_WARNING = -1 ;
	/**
	 * An integer value used to define states.
	 */
	public static final int STATE_TESTING_ERROR = -2 ;
	
	/**
	 * No validation for this entry.
	 */
	public static final int MODE_NONE = 0 ;
	/**
	 * Perform validation via self validation methods and ignore declared dependencies
	 */
	public static final int MODE_SELF = 1 ;
	/**
	 * Perform validation via dependencies of their state.
	 */
	public static final int MODE_DEPENDS = 2 ;
	
	private boolean needRevalidate = false ;
	
	/**
	 * The title of the configuration entry. This title is the one use to display the element within the list of
	 * entries.
	 */
	private String title ;
	
	/**
	 * A long description of the configuration entry it may provide some help to a beginner user.
	 */
	private String tooltip ;
	private ConfigurationElement configElement ;
	
	private ConfigurationPanel configurationPanel ;
	
	private volatile int state ;
	
	private final Vector<ValidationElement> validationElements = new Vector<ValidationElement>() ;
	private Object validateLocker = new Object() ;
	private int validationRun = 0 ;
	/**
	 * Store the ConfigurationElement class name for creating instances
	 */
	private String elementClassName ;
	
	/**
	 * The name of the entry. This name is used to look the entry up within its panel.
	 */
	private String name ;
	
	/**
	 * the displayed name of the entry.
	 */
	private String displayName ;
	
	/**
	 * The dependencies among the entries. This collection should contains names (and not displayed titles).
	 */
	private Vector<String> dependencies  = new Vector<String>() ;
	
	/**
	 * Validation mode of the ConfigurationEntry.
	 * 
	 * By default, the validation will be done internally but other mode can be used.
	 */
	protected int validationMode = MODE_SELF ;
	
	private boolean plugin ;
	
	private String description ;
	
	private boolean scrollable = false ;
	
	/**
	 * Whether this entry is enabled; disabled entries are considered valid.
	 */
	private boolean enabled = true ;
	
	private boolean remote = false ;
	
	private String webapp ;
	
	/**
	 * 
	 * Constructor of a ConfigurationEntry
	 * 
	 * @param panel the configuration panel containing this entry.
	 * 		The panel will be warned upon validation and state change of this entry.
	 * @param title
	 * 		The title to display on entries' list
	 * @param element
	 * 		The element to display on details zone
	 */
	public ConfigurationEntry(ConfigurationPanel panel, String title, ConfigurationElement element) {
		this.title = title; 
		this.configElement = element ;
		this.configurationPanel = panel ;
		// initialize is done on ConfigurationPanel.addConfigurationEntry
	}
	
	/**
	 * Do the full validation of this entry in a background thread. This method is the global entry point
	 * auto detecting current validation mode
	 */
	public void doValidation() {
		// Plugin entries re-read their enabled flag on every call, so it changes between
		// validations without a call to setEnabled.
		if(isPlugin()) setEnabled(ConfigurationUtils.isPluginEnabled(getName())) ;

		// MODE_NONE leaves the state untouched; an entry that was never validated stays at
		// STATE_NOT_YET_TESTED.
		if(validationMode == MODE_NONE) return ;
			
		if(validationMode == MODE_SELF) {
			// Check and set of STATE_TESTING happen under one lock, so only one validation thread
			// per entry starts at a time. A request made while it runs only sets needRevalidate,
			// and the running thread replays it when it finishes.
			synchronized (validateLocker) {
				if(state == STATE_TESTING)
					needRevalidate = true ;
				else {
					state = STATE_TESTING ;
					validationRun++ ;
					Runnable r = new Runnable() {
						public void run() {
							validate() ;
						}
					} ;
					Thread t = new Thread(r, "Validation : " + getTitle()) ;
					t.start() ;
				}				
			}
		}
		else if(validationMode == MODE_DEPENDS) {
			synchronized (validateLocker) {
				if(state == STATE_TESTING)
					needRevalidate = true ;
				else {
					state = STATE_TESTING ;
					Runnable r = new Runnable() {
						public void run() {
							dependencyValidation() ;
						}
					} ;
					Thread t = new Thread(r, "Validation : " + getTitle()) ;
					t.start() ;
				}				
			}
		}		
	}
	
	/**
	 * Do the validation of this entry from its sub entries providing the list of validation errors and warnings and
	 * modifying the state of this one. This method fill obtain the the weaker state among the sub validations and set
	 * this state on this entry.
	 */
	private void dependencyValidation() {
		synchronized(validationElements) {
			// resetValidation or hasChanged moved the state away from STATE_TESTING after this
			// thread was started, so this run's result is no longer wanted.
			if(state != STATE_TESTING)
				// a reset have already been made 
				return ; 		

			if(configElement != null) configElement.willStartValidation() ;
			validationElements.clear() ;
			
			// States are ordered ERROR(-2) < WARNING(-1) < NOT_YET_TESTED(0) < OK(1), and the
			// lowest one wins. For example, dependencies in states OK, WARNING and ERROR give
			// ERROR.
			int errorType = STATE_TESTING_OK ;
			ConfigurationEntry owner = null ;
			List<ConfigurationEntry> entries = getDependencyEntries() ;
			for (ConfigurationEntry ve : entries) {
				boolean wait = false ;
				// Dependencies that are disabled or have MODE_NONE are skipped and cannot lower
				// this entry's state.
				if(ve.getValidationMode() != ConfigurationEntry.MODE_NONE && ve.isEnabled()) {
					if(ve.state == STATE_NOT_YET_TESTED) {
						ve.doValidation() ;
						wait = true ;
					}
					else if(ve.state == STATE_TESTING)
						wait = true ;
					// else
					// the entry is already tested and it is in a good state to be used there
					if(wait) {
						// This polls every 100 ms until the dependency has a result. Any
						// exception, including an interrupt, ends the wait and the dependency's
						// current state is used.
						try {
							while(ve.state == STATE_TESTING || ve.state == STATE_NOT_YET_TESTED) Thread.sleep(100) ;
						} catch (Exception ex) { }
					}
					if(ve.state < errorType) {
						errorType = ve.state ;
						// owner is set only when a state below OK is found, so it is non-null for
						// the warning and error branches below.
						owner = ve ;
					}
				}				
			}
			
			// update state of the validating entry
			state = errorType ;
			if(errorType == STATE_TESTING_WARNING)
				createWarningValidationElement(validationElements, "Warning(s) found on configuration : " + owner.getTitle(), "Check configuration component") ;
			if(errorType == STATE_TESTING_ERROR)
				createErrorValidationElement(validationElements, "Error(s) found on configuration : " + owner.getTitle(), "Check configuration component") ;
		}

		// push the validation elements on the parent panel before a revalidation refills them
		configurationPanel.addErrors(validationElements) ;

		// Revalidate if requested
		synchronized (validateLocker) {
			// By now state holds the result rather than STATE_TESTING, so doValidation starts a
			// fresh thread instead of setting the flag again.
			if(needRevalidate) {
				needRevalidate = false ;
				doValidation() ;
			}
		}		
	}

	
	
	/**
	 * Do the self validation of this entry. Fill the list of validation errors and warnings and
	 * modify the state of this one accordingly. Locked and state managed automatically here.
	 * If a revalidation is asked, wait for done and ask an other..
	 */
	private void validate() {
		// disabled entries are considered as OK to continue
		if(!isEnabled()) {
			// A disabled entry becomes OK without taking the lock and without pushing any
			// validation elements to the panel.
			state = STATE_TESTING_OK ;
			return ;
		}
		
		synchronized(validationElements) {
			if(state != STATE_TESTING)
				return ; 		// a reset have already been made 
			int run ;
			synchronized (validateLocker) { run = validationRun ; }
			try {
				if(configElement != null) configElement.willStartValidation() ;
				validationElements.clear() ;
				if(configElement != null) {
					List<ValidationElement> errors = configElement.validateConfiguration(this);
					if(errors != null) validationElements.addAll(errors) ;
				}
				
				// Information elements have type 10, which is above OK, so they never lower the
				// state. For example, types 10 and -1 give WARNING.
				int treshold = STATE_TESTING_OK ;
				for (ValidationElement ve : validationElements) {
					if(ve.getType() < treshold) treshold = ve.getType() ;
				}
				
				synchronized (validateLocker) {
					// a newer run was started or a reset was made meanwhile
					if(state == STATE_TESTING && run == validationRun) state = treshold ;
				}
			} catch(Exception ex) {
				log.error(ex) ;
				// Any exception from the element counts as a failed validation rather than leaving
				// the state at STATE_TESTING.
				synchronized (validateLocker) {
					if(state == STATE_TESTING && run == validationRun) state = STATE_TESTING_ERROR ;
				}
			}
		}

		// The panel appends these elements; repeated validations add to its list instead of
		// replacing earlier ones.
		configurationPanel.addErrors(validationElements) ;

		// Revalidate if requested
		synchronized (validateLocker) {
			if(needRevalidate) {
				needRevalidate = false ;
				doValidation() ;
			}
		}
		
		
	}
	
	/**
	 * Marking the entry untested also makes an in-flight validation discard its result at the
	 * state check.
	 */
	public void hasChanged() {
		state = STATE_NOT_YET_TESTED ;
	}
	
	/**
	 * 
	 * Constructor of a ConfigurationEntry
	 * 
	 * @param panel the configuration panel containing this entry.
	 * 		The panel will be warned upon validation and state change of this entry.
	 * @param title
	 * 		The title to display on entries' list
	 */
	public ConfigurationEntry(ConfigurationPanel panel, String title) {
		this(panel, title, null) ;
	}
	
	/**
	 * Get the Entry element.
	 * 
	 * @return the entry element corresponding to this entry.
	 */
	public ConfigurationElement getConfigElement() { return configElement; }

	/**
	 * Set the ConfigurationElement associated to this entry.
	 * @param configElement the collection ConfigurationElement to set the entry with.
	 */
	public void setConfigElement(ConfigurationElement configElement) { this.configElement = configElement; }

	/**
	 * get the title of this entry
	 * 
	 * @return the title of this entry
	 */
	public String getTitle() { return title; }

	/**
	 * Set the title of this entry.
	 * @param title the title to set.
	 */
	public void setTitle(String title) { this.title = title; }

	/**
	 * Get the tooltip description of this entry.
	 * @return the tooltip description of this entry; may be null.
	 */
	public String getTooltip() { return tooltip; }

	/**
	 * Set the tooltip description of this entry.
	 * @param tooltip the tooltip description to set.
	 */
	public void setTooltip(String tooltip) { this.tooltip = tooltip; }

	/**
	 * Create an Information validation element.
	 * 
	 * @param append
	 * 			The collection to append the element to to.
	 * @param title
	 * 			The title of the validation element
	 * @param description
	 * 			The description of the validation element
	 * @return the validation element.
	 */
	public ValidationElement createInfoValidationElement(List<ValidationElement> append, String title, String description) {
		// information type
		ValidationElement ve = new ValidationElement(ValidationElement.TYPE_INFO) ;
		ve.setTitle(title) ;
		ve.setDescription(description);
		if(append != null) append.add(ve) ;
		return ve ;
	}
	
	/**
	 * Create a Warning validation element.
	 * @param append
	 * 			The collection to append the element to. 
	 * @param title
	 * 			The title of the validation element
	 * @param description
	 * 			The description of the validation element
	 * @return the validation element.
	 */
	public ValidationElement createWarningValidationElement(List<ValidationElement> append, String title, String description) {
		ValidationElement ve = new ValidationElement(STATE_TESTING_WARNING) ;
		ve.setTitle(title) ;
		ve.setDescription(description);
		if(append != null) append.add(ve) ;
		return ve ;
	}
	
	/**
	 * Create an Error validation element.
	 * @param append
	 * 			The collection to append the element to. 
	 * @param title
	 * 			The title of the validation element
	 * @param description
	 * 			The description of the validation element
	 * @return the validation element.
	 */
	public ValidationElement createErrorValidationElement(List<ValidationElement> append, String title, String description) {
		ValidationElement ve = new ValidationElement(STATE_TESTING_ERROR) ;
		ve.setTitle(title) ;
		ve.setDescription(description);
		if(append != null) append.add(ve) ;
		return ve ;
	}

	/**
	 * Get the ConfigurationPanel associated to this entry.
	 * @return the ConfigurationPanel associated to this entry
	 */
	public ConfigurationPanel getConfigurationPanel() { return configurationPanel; }

	/**
	 * Set the associated ConfigurationPanel to this entry.
	 * @param configurationPanel the ConfigurationPanel to associate to this entry to.
	 */
	public void setConfigurationPanel(ConfigurationPanel configurationPanel) { this.configurationPanel = configurationPanel; }

	/**
	 * Apply the changes. Save the configuration and inform the ConfigurationPanel about it modification
	 */
	public void applyChanges() {
		// State is reset before saving so that revalidateEntry starts a fresh validation. Disabled
		// entries are neither saved nor revalidated.
		state = STATE_NOT_YET_TESTED ;
		if(isEnabled()) {
			configElement.saveState();
			// notify the changes
			configurationPanel.revalidateEntry(this) ;
		}
	}

	/**
	 * Get the class name of the ConfigurationElement.
	 * 
	 * @return the class name of the ConfigurationElement.
	 */
	public String getElementClassName() { return elementClassName; }

	/**
	 * Set the class name of the ConfigurationElement to use in this entry
	 * @param elementClassName the class name to set.
	 */
	public void setElementClassName(String elementClassName) { this.elementClassName = elementClassName; }

	/**
	 * Get the entries for all declared dependencies
	 * @return a vector containing the entries from names found in this entry dependencies declaration.
	 */
	public Vector<ConfigurationEntry> getDependencyEntries() {
		Vector<ConfigurationEntry> entries = new Vector<ConfigurationEntry>() ;
		
		for (String entryName : dependencies) {
			// "_plugins", matched ignoring case, expands to every plugin entry of the panel.
			if(entryName.equalsIgnoreCase("_plugins")) {
				configurationPanel.appendPluginConfigurationEntry(entries) ;
			}
			else {
				ConfigurationEntry entry = configurationPanel.getConfigurationEntry(entryName) ;
				// Names with no matching entry in the panel are skipped silently.
				if(entry != null) entries.add(entry) ;
			}
		}
		
		return entries ;
	}

	/**
	 * Get the dependencies of this Configuration Entry
	 * @return the vector containing the names of other entries which this one is depending of.
	 */
	public Vector<String> getDependencies() { return dependencies; }

	/**
	 * Set the dependencies of this entry.
	 * @param dependencies the vector dependencies names to set to this entry.
	 */
	public void setDependencies(Vector<String> dependencies) {
		// This stores the caller's vector itself, so later changes to it change this entry's
		// dependencies.
		this.dependencies = dependencies;
	}
	
	/**
	 * Add a dependency to this entry from the name of an entry declared within the same containing panel.
	 * @param entryName the name of the entry to add to the dependencies list.
	 */
	public void addDependency(String entryName) {
		// Names are kept unique, so adding the same dependency twice has no effect.
		if(!dependencies.contains(entryName))
			dependencies.add(entryName);
	}
	
	/**
	 * Remove a dependency from the list of this entries. Do nothing if the entry does not exists within the entries' collection. 
	 * @param entryName the name of the entry to remove from the dependencies list.
	 */
	public void removeDenpendency(String entryName) {
		dependencies.remove(entryName);
	}

	/**
	 * Get the name of this entry.
	 * @return the name of this entry.
	 */
	public String getName() { return name; }

	/**
	 * Set the name of this entry.
	 * @param name the name to sets to this entry.
	 */
	public void setName(String name) { this.name = name; }

	public int getValidationMode() {
		return validationMode;
	}

	public void setValidationMode(int mode) {
		this.validationMode = mode;
	}
	
	
	
	public void setValidationModeString(String mode) {
		// Any other value, including null, selects MODE_SELF.
		if("none".equalsIgnoreCase(mode)){
			validationMode = MODE_NONE ;
		}
		else if("depends".equalsIgnoreCase(mode)) {
			validationMode = MODE_DEPENDS ;
		}
		else validationMode = MODE_SELF ;
	}

	public void resetValidation() {
		state = STATE_NOT_YET_TESTED ;
	}
	
	public boolean isPlugin() {
		return plugin;
	}

	public void setplugin(boolean plugin) {
		this.plugin = plugin;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConfigurationExportName() {
		// For example, a plugin named "x" exports as "Plugin/x", and a non-plugin entry as
		// "VSO/x".
		if(isPlugin()) return "Plugin/" + getName() ;
		return "VSO/" + getName() ;
	}

	public void saveConfiguration(OutputStream stream) throws IOException {
		configElement.saveToStream(stream) ;		
	}

	public void loadConfiguration(InputStream stream) throws IOException {
		// The whole stream is read into memory in 128-byte chunks, so the element receives a
		// complete in-memory copy. The caller's stream is left open.
		ByteArrayOutputStream readStream = new ByteArrayOutputStream() ;
		byte buffer[] = new byte[128] ;
		int len = stream.read(buffer);
		while(len != -1) {
			readStream.write(buffer, 0, len); 
			len = stream.read(buffer);
		}
		ByteArrayInputStream toSend = new ByteArrayInputStream(readStream.toByteArray()) ;
		configElement.loadFromStream(toSend) ;
	}

	/**
	 * Get the state of the entry directly.
	 * @return the state of this entry.
	 */
	public int getState() {
		return state;
	}
	
	public int getFinalState() {
		// This blocks the caller, polling every 100 ms. An interrupt stops the wait, and the state
		// returned may then still be STATE_TESTING.
		while (state == STATE_TESTING) {
			try { Thread.sleep(100);
			} catch (InterruptedException e) { log.error(e) ; break ; }
		}
		return state ;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public String getWebapp() {
		return webapp;
	}

	public void setWebapp(String webapp) {
		this.webapp = webapp;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	
	
	
}
