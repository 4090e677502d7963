/*
 * Builds fixed paths to PNG image files that all live in one buttons directory, and groups them
 * into static nested classes such as MAIN, WORKFLOWS and EDITOR. Every constant is the private
 * prefix path followed by a file name, so a caller that reads a value like
 * VCOButtons.WORKFLOWS.START gets a complete path string that starts with a slash. Nothing is
 * computed at run time and nothing can change. Both operands of each concatenation are constants,
 * so the compiler folds them. The same file can appear under several names and in several groups.
 */
package ch.dunes.gui.graphics;

/**
 * Holds only static members and no instance data; each group is reached by qualifying through this
 * class name.
 */
public class VCOButtons
{
	/**
	 * The prefix starts and ends with a slash, so appending a bare file name needs no separator:
	 * path + "reload_16x16.png" gives "/ch/dunes/gui/graphics/buttons/reload_16x16.png". Without
	 * the trailing slash, the directory and file name would fuse into one segment. As a private
	 * static final String set from a literal, it is a constant variable, so every field below is
	 * folded to a literal at compile time and copied into any class that reads it. Changing a
	 * value therefore needs those readers recompiled.
	 */
	private static final String path = "/ch/dunes/gui/graphics/buttons/";
	
	/**
	 * This is the widest group, covering navigation, tree expansion, clipboard, search, import and
	 * export, sorting, debugger, admin and window layout entries; the size is carried only in the
	 * file name, such as _16x16 or _12x12.
	 */
	public static class MAIN 
	{ 
		/**
		 * Field names and file names need not match: NEWWINDOW points to newWindow_16x16.png but
		 * HOME points to selectRoot_16x16.png, so to learn which image a control uses, trace it by
		 * value rather than by name.
		 */
		public static final String NEWWINDOW = path+"newWindow_16x16.png";
		public static final String RELOAD = path+"reload_16x16.png";
		public static final String RELOADALL = path+"reloadAll_16x16.png";
		public static final String HISTORYBACK = path+"back_16x16.png";
		public static final String HISTORYFORWARD = path+"forward_16x16.png";
		public static final String HOME = path+"selectRoot_16x16.png";
		public static final String COLLAPSE = path+"collapseAll_16x16.png";
		public static final String EXPAND = path+"expandAll_16x16.png";
		
		public static final String ADDATTRIBUTE = path+"addAttribute_16x16.png";
		public static final String EDIT = path+"edit_16x16.png";
		public static final String CUT = path+"cut_16x16.png";
		public static final String COPY = path+"copy_16x16.png";
		public static final String COPYALL = path+"copyAll_16x16.png";
		public static final String PASTE = path+"paste_16x16.png";
		/**
		 * In the _12 pairs, CLEAN_12 and CLEAN differ only in the size tag. DELETE_12 and DELETE
		 * name different base files, delete_12x12.png and deleteSelected_16x16.png, so a 12x12
		 * entry is not always the same base name at a smaller size.
		 */
		public static final String CLEAN_12 = path+"clean_12x12.png";
		public static final String CLEAN = path+"clean_16x16.png";
		public static final String DELETE_12 = path+"delete_12x12.png";
		public static final String DELETE = path+"deleteSelected_16x16.png";
		public static final String SELECTALL = path+"selectAll_16x16.png";
		public static final String SHOW = path+"show_16x16.png";
		public static final String SEARCH = path+"magnify_16x16.png";
		public static final String SEARCH_12 = path+"magnify_12x12.png";
		public static final String SEARCHARROW = path+"searchfieldArrow_12x12.png";
		public static final String RENAME = path+"rename_16x16.png";
		public static final String SHOWLOCALLYMODIFIED = path+"showLocallyModified_16x16.png";		
		public static final String IMPORT = path+"import_16x16.png";
		public static final String EXPORT = path+"export_16x16.png"; 
		public static final String UPLOAD = path+"upload_16x16.png";
		public static final String DOWNLOAD = path+"download_16x16.png";
		/**
		 * These two share the base name tableButton but carry non-square size tags, 16x22 and
		 * 16x15, unlike the square tags used elsewhere in this group.
		 */
		public static final String TABLEBUTTON = path+"tableButton_16x22.png";
		public static final String SMALLTABLEBUTTON = path+"tableButton_16x15.png";
		
		public static final String ADDGAUGE = path+"gauge_16x16.png";
		
		public static final String RESETOBJECT = path+"resetObject_16x16.png";
		
		/**
		 * UP and DOWN hold the same strings as WORKFLOWS.MOVEUP and WORKFLOWS.MOVEDOWN.
		 */
		public static final String UP = path+"up_16x16.png";
		public static final String DOWN = path+"down_16x16.png";
		public static final String RIGHT_12 = path+"right_16x16.png";
		public static final String LEFT_12 = path+"left_16x16.png";
		
		public static final String SORTBYSTATE = path+"sortByState_16x16.png";
		public static final String SORTBYNAME = path+"sortByName_16x16.png";
		public static final String SORTBYURLFOLDER = path+"sortByUrlFolder_16x16.png";
		public static final String SORTBYSTARTMODE = path+"sortByStartMode_16x16.png";
		public static final String SORTBYDATE = path+"sortByDate_16x16.png";
		
		public static final String ENABLEDDEBUGGER = path+"enableDebugger_16x16.png";
		public static final String DISABLEDEBUGGER = path+"disableDebugger_16x16.png";
		public static final String SHOWDEBUGGER = path+"showDebugger_16x16.png";
		
		/**
		 * All four admin entries use file names that begin with admin; SWITCHPLUGIN's file is
		 * adminRefactorPluginsName_16x16.png, so the field name alone does not reveal the file.
		 */
		public static final String SWITCHPLUGIN = path+"adminRefactorPluginsName_16x16.png";
		public static final String CHANGEMODULENAME =  path+"adminRefactorModuleName_16x16.png";
		public static final String SENDADMINMESSAGE = path+"adminSendAdminMessage_16x16.png";
		public static final String SHOWACTIVESESSIONS = path+"adminShowActiveSessions_16x16.png";
		
		public static final String WINDOW = path+"window_16x16.png";
		public static final String CASCADEWINDOW = path+"cascadeWindows_16x16.png";
		public static final String TILEWINDOW = path+"tileWindows_16x16.png";
	};
	
	/**
	 * Several entries here come in threes, a plain file plus variants whose names add "-selected"
	 * or "-disabled". Each state is a separate file with its own constant.
	 */
	public static class BUTTONS3D
	{
		public static final String CHOOSEWORKFLOW = path+"triggerEventChooseWorkflow_16x16.png";
		public static final String CLEARWORFLOW = path+"triggerEventClearWorkflow_16x16.png";
		public static final String CLEARRECURRENCEDATE = path+"clearRecurrenceDate_16x16.png";
		
		/**
		 * Only this group uses the 24x24 size tag; a state suffix sits between the size tag and
		 * .png, as in pointerTool_24x24-selected.png.
		 */
		public static final String POINTERTOOL = path+"pointerTool_24x24.png";
		public static final String POINTERTOOL_SELECTED = path+"pointerTool_24x24-selected.png";
		public static final String POINTERTOOL_DISABLED = path+"pointerTool_24x24-disabled.png";
		public static final String CONNECTORTOOL = path+"connectorTool_24x24.png";
		public static final String CONNECTORTOOL_SELECTED = path+"connectorTool_24x24-selected.png";
		public static final String CONNECTORTOOL_DISABLED = path+"connectorTool_24x24-disabled.png";
		/**
		 * EDIT here names helpEditingOgnl_16x16.png, while MAIN.EDIT and POLICIES.EDIT name
		 * edit_16x16.png, so the enclosing group decides which file a reference to EDIT gets.
		 */
		public static final String EDIT = path+"helpEditingOgnl_16x16.png";
		public static final String EDIT_SELECTED = path+"helpEditingOgnl_16x16-selected.png";
		public static final String EDIT_DISABLED = path+"helpEditingOgnl_16x16-disabled.png";
		
		public static final String ACTIONCALL = path+"helpCreateActionCall_16x16.png";
		public static final String ACTIONCALL_SELECTED = path+"helpCreateActionCall_16x16-selected.png";
		public static final String ACTIONCALL_DISABLED = path+"helpCreateActionCall_16x16-disabled.png";
	}
	
	/**
	 * IMPORTLIBRARY is the same import_16x16.png string used by the IMPORT constants of other
	 * groups, while the other two entries carry the larger 60x60 size tag.
	 */
	public static class MYVMO
	{
		public static final String IMPORTLIBRARY = path+"import_16x16.png";
		public static final String IMPORTPACKAGE = path+"importPackage_60x60.png";
		public static final String STARTWORKFLOW = path+"startWorkflow_60x60.png";
	}
	
	/**
	 * FINDREFERENCES in this group holds the same string as MAIN.SEARCH, magnify_16x16.png.
	 */
	public static class CONFIGURATIONS
	{
		public static final String DELETE = path+"deleteSelected_16x16.png";
		public static final String EXPORT = path+"export_16x16.png";
		public static final String MOVE = path+"move_16x16.png";
		public static final String DUPLICATE = path+"duplicate_16x16.png";
		public static final String SHOWHISTORY = path+"showVersionHistory_16x16.png";
		public static final String SYNCHRONIZE = path+"synchronize_16x16.png";
		public static final String FINDREFERENCES = path+"magnify_16x16.png";
		
		public static final String NEWCONFIGURATIONELEMENT = path+"newConfigElement_16x16.png";
		
		public static final String IMPORT = path+ "import_16x16.png";
		
		public static final String NEWCONFIGURATIONCATEGORY = path + "newConfigCategory_16x16.png";
	}
	
	/**
	 * Seven element kinds have both an ADD and a REMOVE constant. The category, action-module and
	 * package additions have no REMOVE counterpart. ADDPOLICYCATEGORY points to
	 * newTemplateCategory_16x16.png, the same string as POLICYTEMPLATES.NEWCATEGORY.
	 */
	public static class PACKAGES
	{
		public static final String DELETE = path+"deleteSelected_16x16.png";
		public static final String DELETEALL = path+"deleteSelected_16x16.png";
		public static final String ADDWORKFLOW = path+"addWorkflow_16x16.png";
		public static final String ADDWORKFLOWCATEGORY = path+"addWorkflowCategory_16x16.png";
		public static final String ADDPOLICYTEMPLATE = path+"addPolicyTemplate_16x16.png";
		public static final String ADDPOLICYCATEGORY = path+"newTemplateCategory_16x16.png";
		public static final String ADDACTION = path+"addAction_16x16.png";
		public static final String ADDACTIONMODULE = path+"addActionModule_16x16.png";
		public static final String ADDWEBVIEW = path+"addWebview_16x16.png";
		public static final String ADDRESOURCEELEMENT = path+"addResource_16x16.png";
		public static final String ADDRESOURCECATEGORY = path+"addResourcesCategory_16x16.png";
		public static final String ADDCONFIGURATIONELEMENT = path+"addConfigElement_16x16.png";
		public static final String ADDCONFIGURATIONCATEGORY = path+"addConfigCategory_16x16.png";
		public static final String ADDUSEDPLUGIN = path+"addUsedPlugins_16x16.png";
		public static final String ADDPACKAGE = path+"addPackage_16x16.png";
		public static final String REMOVEWORKFLOW = path+"removeWorkflow_16x16.png";
		public static final String REMOVEPOLICYTEMPLATE = path+"removePolicyTemplate_16x16.png";
		public static final String REMOVEACTION = path+"removeAction_16x16.png";
		public static final String REMOVEWEBVIEW = path+"removeWebview_16x16.png";
		public static final String REMOVERESOURCEELEMENT = path+"removeResource_16x16.png";
		public static final String REMOVECONFIGURATIONELEMENT = path+"removeConfigElement_16x16.png";
		public static final String REMOVEUSEDPLUGIN = path+"removeUsedPlugin_16x16.png";
		public static final String REBUILD = path+"rebuildPackage_16x16.png";
		public static final String IMPORT = path + "import_16x16.png";
		public static final String EXPORT = path + "export_16x16.png";
		public static final String LOCK = path + "lock_16x16.png";
		public static final String UNLOCK = path + "unlock_16x16.png";
		public static final String CONVERT = path + "convert_16x16.png";
		public static final String INCREMENTVERSION = path + "incrementVersion_16x16.png";
		public static final String DISPLAYELEMENTSOWNER = path + "displayElementsOwner_16x16.png";
		
		/**
		 * The eight entries in this block all use file names that begin with svn followed by the
		 * action, such as svnCommit_16x16.png.
		 */
		public static final String SVNADD = path + "svnAdd_16x16.png";
		public static final String SVNCOMMIT = path + "svnCommit_16x16.png";
		public static final String SVNUPDATE = path + "svnUpdate_16x16.png";
		public static final String SVNSHOWHISTORY = path + "svnShowHistory_16x16.png";
		public static final String SVNCHECKSTATUS = path + "svnCheckStatus_16x16.png";
		public static final String SVNUNLOCK = path + "svnUnlock_16x16.png";
		public static final String SVNLOCK = path + "svnLock_16x16.png";
		public static final String SVNCHECKOUT = path + "svnCheckout_16x16.png";
		
		public static final String SYNCHRONIZE = path + "synchronize_16x16.png";
	}
	
	/**
	 * IMPORTFROMDIRECTORY and IMPORTWEBAPPLICATION hold equal strings, import_16x16.png, so
	 * nothing in the value tells the two apart.
	 */
	public static class WEBVIEWS
	{
		public static final String ADDWEBVIEW = path + "addWebview_16x16.png";
		
		public static final String DELETE = path + "deleteSelected_16x16.png";
		public static final String START = path + "startWebview_16x16.png";
		public static final String STOP = path + "stopWebview_16x16.png";
		
		public static final String IMPORTFROMDIRECTORY = path+ "import_16x16.png";
		public static final String IMPORTWEBAPPLICATION = path+ "import_16x16.png";
		public static final String EXPORTTODIRECTORY = path + "export_16x16.png";
		public static final String SHOWHISTORY = path + "showVersionHistory_16x16.png";
		public static final String SYNCHRONIZE = path + "synchronize_16x16.png";
		public static final String EXPORTATTRIBUTE = path +"exportWebviewAttribute_16x16.png";
		public static final String EXPORTASTEMPLATE = path +"exportWebviewAsTemplate_16x16.png";		
	}
	
	/**
	 * DELETE and DELETEALLFINISHED use different files; the latter is
	 * deleteAllFinishedTasks_16x16.png.
	 */
	public static class TASKS
	{
		public static final String DELETE = path + "deleteSelected_16x16.png";
		public static final String SUSPEND = path + "suspendTask_16x16.png";
		public static final String RESUME = path + "resumeTask_16x16.png";
		public static final String CREATETASK = path + "createTask_16x16.png";
		public static final String CREATETASKAS = path + "createTaskAs_16x16.png";
		public static final String DELETEALLFINISHED = path + "deleteAllFinishedTasks_16x16.png";
	}
	
	/**
	 * Equal constant strings are interned under Java's rules, so equal values such as
	 * FINDREFERENCES and FINDSUBELEMENTS are one String object, and comparing any two of these
	 * constants with == gives the same result as equals.
	 */
	public static class WORKFLOWS
	{	
		public static final String START = path + "executeWorkflow_16x16.png";
		public static final String STARTAS = path + "executeWorkflowAs_16x16.png";
		public static final String SCHEDULE = path + "scheduleWorkflow_16x16.png";
		public static final String SCHEDULEAS = path + "scheduleWorkflowAs_16x16.png";
		
		public static final String EXPORT = path + "export_16x16.png";
		public static final String MOVE = path + "move_16x16.png";
		/**
		 * CLEAN here points to deleteAllFinishedWorkflowsExecutions_16x16.png, not to the
		 * clean_16x16.png behind MAIN.CLEAN.
		 */
		public static final String CLEAN = path + "deleteAllFinishedWorkflowsExecutions_16x16.png";
		public static final String DUPLICATE = path + "duplicate_16x16.png";
		public static final String VALIDATE = path + "validateWorkflow_16x16.png";
		public static final String FINDREFERENCES = path+ "magnify_16x16.png";
		public static final String FINDSUBELEMENTS = path+ "magnify_16x16.png";
		public static final String SHOWHISTORY = path + "showVersionHistory_16x16.png";
		public static final String DELETE = path + "deleteSelected_16x16.png";
		/**
		 * LOCK and LOCKRECURSIVE hold the same 16x16 lock file; the 12x12 lock file is reached
		 * only through ACCESSRIGHT.LOCK.
		 */
		public static final String LOCK = path + "lock_16x16.png";
		public static final String LOCKRECURSIVE = path + "lock_16x16.png";
		public static final String UNLOCK = path + "unlock_16x16.png";
		public static final String SYNCHRONIZE = path + "synchronize_16x16.png";
		public static final String CONVERT = path + "convert_16x16.png";
		public static final String EDITACCESSRIGHTS = path + "editAccessRights_16x16.png";
		
		public static final String NEWWORKFLOWCATEGORY = path + "newWorkflowCategory_16x16.png";
		
		public static final String IMPORT = path+ "import_16x16.png";
		
		public static final String NEWWORKFLOW = path + "newWorkflow_16x16.png";
		public static final String NEWACTION = path + "newAction_16x16.png";
		public static final String CANCEL = path + "cancelWorkflowExecution_16x16.png";
		public static final String ANSWER = path + "workflowExecutionAnswer_16x16.png";
		public static final String CHANGECREDENTIAL = path + "workflowExecutionChangeRunningCredential_16x16.png";
		public static final String ADDINPUTPARAMETER = path + "addInput_16x16.png";
		public static final String ADDOUTPUTPARAMETER = path + "addOutput_16x16.png";
		public static final String MOVEUP = path + "up_16x16.png";
		public static final String MOVEDOWN = path + "down_16x16.png";
		public static final String SHOW = path + "show_16x16.png";
		public static final String CREATENEWPRESENTATIONSTEP = path + "createNewStep_16x16.png";
		public static final String CREATENEWPRESENTATIONGROUP = path + "createDisplayGroup_16x16.png";
		public static final String ADDPROPERTY = path + "addProperty_16x16.png";
		public static final String ADDNOTE = path + "addNote_16x16.png";
		public static final String BINDING = path + "bindToWorkflowParameter_16x16.png";
		public static final String ADDSCRIPTINGTASK = path + "addScriptTask_16x16.png";
		public static final String ADDUSERINTERACTION = path + "addUserInteraction_16x16.png";
		public static final String ADDCUSTOMCONDITIONTASK = path + "addCustomConditionTask_16x16.png";
		public static final String ADDENDTASK = path + "addEndTask_16x16.png";
		public static final String ADDTHROWEXCEPTION = path + "addThrowException_16x16.png";
		public static final String UNLINK = path + "unlink_16x16.png";
		public static final String NEWCONDITION = path + "newCondition_16x16.png";
		
	}
	
	/**
	 * Action entries mostly reuse the same delete, move, duplicate, export, history, lock and
	 * synchronize files as the other groups.
	 */
	public static class ACTIONS
	{
		public static final String DELETE = path + "deleteSelected_16x16.png";		
		public static final String MOVE = path + "move_16x16.png";
		public static final String DUPLICATE = path + "duplicate_16x16.png";
		public static final String EXPORT = path + "export_16x16.png";
		public static final String FINDREFERENCES = path+ "magnify_16x16.png";
		public static final String SHOWHISTORY = path + "showVersionHistory_16x16.png";
		public static final String CONVERT = path + "convert_16x16.png";
		public static final String LOCK = path + "lock_16x16.png";
		public static final String UNLOCK = path + "unlock_16x16.png";
		public static final String SYNCHRONIZE = path + "synchronize_16x16.png";	
		public static final String NEWACTIONMODULE = path + "newActionModule_16x16.png";
		public static final String NEWACTION = path + "newAction_16x16.png";
		/**
		 * RENAME here points to edit_16x16.png, whereas MAIN.RENAME uses rename_16x16.png.
		 */
		public static final String RENAME = path + "edit_16x16.png";
		
	}
	
	/**
	 * Every resource entry reuses a file named elsewhere, except NEWRESOURCECATEGORY; its
	 * newResourcesCategory file differs from PACKAGES.ADDRESOURCECATEGORY's addResourcesCategory
	 * file.
	 */
	public static class RESOURCES
	{
		public static final String DELETE = path + "deleteSelected_16x16.png";
		public static final String EXPORT = path + "export_16x16.png";
		public static final String IMPORT = path + "import_16x16.png";
		public static final String MOVE = path + "move_16x16.png";
		public static final String SHOWHISTORY = path + "showVersionHistory_16x16.png";
		public static final String SYNCHRONIZE = path + "synchronize_16x16.png";
		public static final String FINDREFERENCES = path+ "magnify_16x16.png";
		public static final String NEWRESOURCECATEGORY = path + "newResourcesCategory_16x16.png";
	}
	
	/**
	 * NEW reuses addPolicyTemplate_16x16.png from PACKAGES.ADDPOLICYTEMPLATE, and SCHEDULE and
	 * ADDTRIGGER hold the same strings as the matching POLICIES constants.
	 */
	public static class POLICYTEMPLATES
	{
		public static final String DELETE = path + "deleteSelected_16x16.png";
		public static final String EXPORT = path + "export_16x16.png";
		public static final String MOVE = path + "move_16x16.png";
		public static final String DUPLICATE = path + "duplicate_16x16.png";
		public static final String SHOWHISTORY = path + "showVersionHistory_16x16.png";
		public static final String APPLYPOLICYTEMPLATE = path + "applyPolicyTemplate_16x16.png";
		public static final String APPLYPOLICYTEMPLATEAS = path + "applyPolicyAs_16x16.png";
		public static final String CONVERT = path + "convert_16x16.png";
		public static final String SYNCHRONIZE = path + "synchronize_16x16.png";
		
		public static final String NEW = path + "addPolicyTemplate_16x16.png";
		public static final String IMPORT = path + "import_16x16.png";
		public static final String NEWCATEGORY = path + "newTemplateCategory_16x16.png";
		/**
		 * SCHEDULE points to addPeriodicTask_16x16.png, unlike WORKFLOWS.SCHEDULE, which uses
		 * scheduleWorkflow_16x16.png.
		 */
		public static final String SCHEDULE = path + "addPeriodicTask_16x16.png";
		public static final String ADDTRIGGER = path + "addTriggerEvent_16x16.png";
	}
	
	/**
	 * RESET in this group uses reset_16x16.png, a different file from MAIN.RESETOBJECT's
	 * resetObject_16x16.png.
	 */
	public static class POLICIES
	{
		public static final String DELETE = path + "deleteSelected_16x16.png";
		public static final String ASK2CHANGEPASSWORD = path + "askToChangePassword_16x16.png";
		public static final String START = path + "startPolicy_16x16.png";
		public static final String EXPORT = path + "export_16x16.png";
		public static final String STOP = path + "stopPolicy_16x16.png";
		public static final String RESET = path + "reset_16x16.png";
		public static final String EDIT = path + "edit_16x16.png";
		public static final String CONVERT = path + "convert_16x16.png";
		/**
		 * The three create variants hold one equal string, createPolicy_16x16.png; only the
		 * constant name separates them.
		 */
		public static final String CREATEPOLICY = path + "createPolicy_16x16.png";
		public static final String CREATEPOLICYAS = path + "createPolicy_16x16.png";
		public static final String CREATEEMPTYPOLICY = path + "createPolicy_16x16.png";	
		public static final String ADDPOLICY = path + "addPolicyElement_16x16.png";
		public static final String SCHEDULE = path + "addPeriodicTask_16x16.png";
		public static final String ADDTRIGGER = path + "addTriggerEvent_16x16.png";
	}
	
	/**
	 * REMOVEREFERENCE and DELETE are equal strings, both deleteSelected_16x16.png.
	 */
	public static class AUTHORIZATIONS
	{
		public static final String DELETE = path + "deleteSelected_16x16.png";
		public static final String ADDREFERENCE = path + "addReference_16x16.png";
		public static final String REMOVEREFERENCE = path + "deleteSelected_16x16.png";
		public static final String CHANGEGROUP = path + "changeGroup_16x16.png";
		public static final String ADDAUTHORIZATION = path + "addAuthorization_16x16.png";
	}
	
	/**
	 * ADDAUTHORIZATION here equals AUTHORIZATIONS.ADDAUTHORIZATION.
	 */
	public static class INVENTORY
	{
		public static final String SENDDEBUGCOMMAND = path + "inventorySendDebugCommand_16x16.png";
		public static final String ADDAUTHORIZATION = path + "addAuthorization_16x16.png";
	}
	
	/**
	 * ADD and REMOVE carry the 16x16 tag, while LOCK and UNLOCK use the 12x12 lock files rather
	 * than the 16x16 ones used by WORKFLOWS, ACTIONS and PACKAGES.
	 */
	public static class ACCESSRIGHT
	{
		public static final String ADD = path + "addAccessRights_16x16.png";
		public static final String REMOVE = path + "removeAccessRights_16x16.png";
		
		public static final String LOCK = path + "lock_12x12.png";
		public static final String UNLOCK = path + "unlock_12x12.png";
	}
	
	/**
	 * ADDATTRIBUTE, DELETE, COPY and PASTE here match the MAIN values, but SEARCH uses the 12x12
	 * magnify file; it equals MAIN.SEARCH_12, not MAIN.SEARCH.
	 */
	public static class EDITOR
	{
		public static final String ADDATTRIBUTE = path+"addAttribute_16x16.png";
		public static final String DELETE = path+"deleteSelected_16x16.png";
		public static final String COPY = path+"copy_16x16.png";
		public static final String PASTE = path+"paste_16x16.png";
		/**
		 * LINKCONFIG and UNLINKCONFIG carry the 12x12 tag. UNLINKCONFIG's file is
		 * deleteEntry_12x12.png, which is neither delete_12x12.png nor the unlink file behind
		 * WORKFLOWS.UNLINK.
		 */
		public static final String LINKCONFIG = path + "linkConfiguration_12x12.png";
		public static final String UNLINKCONFIG = path + "deleteEntry_12x12.png";
		public static final String SEARCH = path+"magnify_12x12.png";
		/**
		 * The three SHOWIN entries name files that no other constant in these groups uses.
		 */
		public static final String SHOWINPARAMETER = path+"showInParameter_16x16.png"; 
		public static final String SHOWINPRESENTATION = path+"showInPresentation_16x16.png"; 
		public static final String SHOWINSCHEMA = path+"showInSchema_16x16.png";
	}
}
