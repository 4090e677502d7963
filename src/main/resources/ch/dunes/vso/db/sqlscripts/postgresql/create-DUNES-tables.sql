-- Schema of the server database (postgresql): one table VMO_<Entity> per CMP entity bean, its
-- fields as columns, plus the tables that the server code queries directly.

CREATE TABLE VMO_AccessRights (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  dunesObjectId VARCHAR(100),
  ldapNamespace TEXT,
  rights TEXT
);

CREATE TABLE VMO_AuthorizationElement (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name TEXT,
  ldapDn TEXT,
  status INTEGER,
  description TEXT
);

CREATE TABLE VMO_AuthorizationReference (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  authElementId VARCHAR(100),
  returnType TEXT,
  objType TEXT,
  objStringRep TEXT,
  relationName TEXT
);

CREATE TABLE VMO_ConfigCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name TEXT,
  description TEXT
);

CREATE TABLE VMO_ConfigItem (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  configCategoryId VARCHAR(100),
  name TEXT,
  itemValue TEXT,
  itemType INTEGER
);

CREATE TABLE VMO_ConfigurationElement (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  configurationElementCategoryId VARCHAR(100),
  name TEXT,
  objVersion TEXT,
  configStatus INTEGER,
  description TEXT
);

CREATE TABLE VMO_ConfigurationElementCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name TEXT,
  description TEXT
);

CREATE TABLE VMO_ConfigurationElementContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  configurationElementId VARCHAR(100),
  xmlContent TEXT
);

CREATE TABLE VMO_ContentSignature (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  dunesObjectId VARCHAR(100),
  signature BYTEA,
  signatureOwner TEXT
);

CREATE TABLE VMO_CustomProperty (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  refObjId VARCHAR(100),
  refObjType TEXT,
  propKey TEXT,
  propType TEXT,
  propValue TEXT
);

CREATE TABLE VMO_LogEvent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  severity INTEGER,
  logTimeStamp TIMESTAMP,
  shortDescription TEXT,
  longDescription TEXT,
  originatorUri TEXT,
  originatorUserName TEXT,
  originatorId VARCHAR(100),
  originatorType TEXT
);

CREATE TABLE VMO_Package (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name TEXT,
  legalOwner TEXT,
  description TEXT,
  allowedOperations TEXT
);

CREATE TABLE VMO_PackageContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  packageId VARCHAR(100),
  xmlContent TEXT
);

CREATE TABLE VMO_Policy (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  holderId VARCHAR(100),
  policyTemplateId VARCHAR(100),
  name TEXT,
  objectName TEXT,
  description TEXT,
  policyType INTEGER,
  startMode INTEGER,
  priority INTEGER,
  runningUserName TEXT,
  runningPassword TEXT,
  sealed INTEGER,
  allowedOperations TEXT,
  objLocked INTEGER
);

CREATE TABLE VMO_PolicyContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  policyId VARCHAR(100),
  xmlContent TEXT,
  obfuscationOwner TEXT
);

CREATE TABLE VMO_PolicyTemplate (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  policyTemplateCategoryId VARCHAR(100),
  name TEXT,
  policyType INTEGER,
  objVersion TEXT,
  description TEXT,
  allowedOperations TEXT
);

CREATE TABLE VMO_PolicyTemplateCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name TEXT,
  description TEXT
);

CREATE TABLE VMO_ResourceElement (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  resourceElementCategoryId VARCHAR(100),
  name TEXT,
  mimeType TEXT,
  objVersion TEXT,
  description TEXT,
  contentSize BIGINT
);

CREATE TABLE VMO_ResourceElementCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name TEXT,
  description TEXT
);

CREATE TABLE VMO_ResourceElementContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  resourceElementId VARCHAR(100),
  content BYTEA,
  obfuscationOwner TEXT
);

CREATE TABLE VMO_ScriptModule (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  scriptModuleCategoryId VARCHAR(100),
  name TEXT,
  xmlParameter TEXT,
  returnType TEXT,
  scriptMode INTEGER,
  objVersion TEXT,
  description TEXT,
  allowedOperations TEXT,
  objLocked INTEGER,
  actionPurpose INTEGER
);

CREATE TABLE VMO_ScriptModuleCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name TEXT,
  description TEXT
);

CREATE TABLE VMO_ScriptModuleContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  scriptModuleId VARCHAR(100),
  xmlContent TEXT,
  obfuscationOwner TEXT
);

CREATE TABLE VMO_SubWorkflowToken (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowId VARCHAR(100),
  workflowTokenId VARCHAR(100),
  parentWfTokenId VARCHAR(100),
  serverUri TEXT,
  globalState TEXT,
  itemName TEXT,
  runningUserName TEXT,
  runningPassword TEXT
);

CREATE TABLE VMO_SubWorkflowTokenContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  subWorkflowTokenId VARCHAR(100),
  xmlContent TEXT
);

CREATE TABLE VMO_Task (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowId VARCHAR(100),
  name TEXT,
  xmlParameters TEXT,
  taskState INTEGER,
  executionDate TIMESTAMP,
  recurrencePattern TEXT,
  recurrenceCycle TEXT,
  recurrenceEndDate TIMESTAMP,
  lastExecutionDate TIMESTAMP,
  runningUserName TEXT,
  runningPassword TEXT,
  restartMode INTEGER,
  description TEXT
);

CREATE TABLE VMO_VersionHistory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  dunesObjectId VARCHAR(100),
  xmlContent TEXT,
  lastContentSignature BYTEA
);

CREATE TABLE VMO_WebView (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name TEXT,
  state INTEGER,
  objVersion TEXT,
  description TEXT,
  allowedOperations TEXT,
  urlFolder TEXT,
  webViewVersion INTEGER,
  xmlLinks TEXT
);

CREATE TABLE VMO_WebViewContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  webViewId VARCHAR(100),
  content BYTEA
);

CREATE TABLE VMO_Workflow (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowCategoryId VARCHAR(100),
  name TEXT,
  objectName TEXT,
  objVersion TEXT,
  description TEXT,
  allowedOperations TEXT,
  referenceTypes TEXT,
  restartMode INTEGER,
  objLocked INTEGER
);

CREATE TABLE VMO_WorkflowCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name TEXT,
  description TEXT
);

CREATE TABLE VMO_WorkflowContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowId VARCHAR(100),
  xmlContent TEXT,
  obfuscationOwner TEXT
);

CREATE TABLE VMO_WorkflowInput (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowTokenId VARCHAR(100),
  name TEXT,
  ldapGroupName TEXT,
  creationDate TIMESTAMP,
  inputState INTEGER,
  description TEXT
);

CREATE TABLE VMO_WorkflowInputContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowInputId VARCHAR(100),
  xmlContent TEXT
);

CREATE TABLE VMO_WorkflowToken (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  taskId VARCHAR(100),
  wfExecutionStack TEXT,
  itemNameStack TEXT,
  itemDisplayNameStack TEXT,
  itemStackForDisplay TEXT,
  currentItemState TEXT,
  globalState TEXT,
  businessState TEXT,
  startDate TIMESTAMP,
  endDate TIMESTAMP,
  title TEXT,
  runningUserName TEXT,
  runningPassword TEXT
);

CREATE TABLE VMO_WorkflowTokenContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  xmlContent TEXT,
  workflowTokenId VARCHAR(100)
);

CREATE TABLE VMO_LicenseItem (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  licenseTarget TEXT,
  licenseOwner TEXT,
  licenseString TEXT,
  licenseDescription TEXT
);

CREATE TABLE VMO_Lock (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  owner VARCHAR(100)
);

CREATE TABLE VMO_Keystore (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  content TEXT
);

CREATE TABLE VMO_UUIDKey (
  name VARCHAR(100) NOT NULL PRIMARY KEY,
  highKey VARCHAR(64)
);
