-- Schema of the server database (mysql): one table VMO_<Entity> per CMP entity bean, its
-- fields as columns, plus the tables that the server code queries directly.

CREATE TABLE VMO_AccessRights (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  dunesObjectId VARCHAR(100),
  ldapNamespace LONGTEXT,
  rights LONGTEXT
);

CREATE TABLE VMO_AuthorizationElement (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name LONGTEXT,
  ldapDn LONGTEXT,
  status INTEGER,
  description LONGTEXT
);

CREATE TABLE VMO_AuthorizationReference (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  authElementId VARCHAR(100),
  returnType LONGTEXT,
  objType LONGTEXT,
  objStringRep LONGTEXT,
  relationName LONGTEXT
);

CREATE TABLE VMO_ConfigCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name LONGTEXT,
  description LONGTEXT
);

CREATE TABLE VMO_ConfigItem (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  configCategoryId VARCHAR(100),
  name LONGTEXT,
  itemValue LONGTEXT,
  itemType INTEGER
);

CREATE TABLE VMO_ConfigurationElement (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  configurationElementCategoryId VARCHAR(100),
  name LONGTEXT,
  objVersion LONGTEXT,
  configStatus INTEGER,
  description LONGTEXT
);

CREATE TABLE VMO_ConfigurationElementCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name LONGTEXT,
  description LONGTEXT
);

CREATE TABLE VMO_ConfigurationElementContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  configurationElementId VARCHAR(100),
  xmlContent LONGTEXT
);

CREATE TABLE VMO_ContentSignature (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  dunesObjectId VARCHAR(100),
  signature LONGBLOB,
  signatureOwner LONGTEXT
);

CREATE TABLE VMO_CustomProperty (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  refObjId VARCHAR(100),
  refObjType LONGTEXT,
  propKey LONGTEXT,
  propType LONGTEXT,
  propValue LONGTEXT
);

CREATE TABLE VMO_LogEvent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  severity INTEGER,
  logTimeStamp DATETIME,
  shortDescription LONGTEXT,
  longDescription LONGTEXT,
  originatorUri LONGTEXT,
  originatorUserName LONGTEXT,
  originatorId VARCHAR(100),
  originatorType LONGTEXT
);

CREATE TABLE VMO_Package (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name LONGTEXT,
  legalOwner LONGTEXT,
  description LONGTEXT,
  allowedOperations LONGTEXT
);

CREATE TABLE VMO_PackageContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  packageId VARCHAR(100),
  xmlContent LONGTEXT
);

CREATE TABLE VMO_Policy (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  holderId VARCHAR(100),
  policyTemplateId VARCHAR(100),
  name LONGTEXT,
  objectName LONGTEXT,
  description LONGTEXT,
  policyType INTEGER,
  startMode INTEGER,
  priority INTEGER,
  runningUserName LONGTEXT,
  runningPassword LONGTEXT,
  sealed INTEGER,
  allowedOperations LONGTEXT,
  objLocked INTEGER
);

CREATE TABLE VMO_PolicyContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  policyId VARCHAR(100),
  xmlContent LONGTEXT,
  obfuscationOwner LONGTEXT
);

CREATE TABLE VMO_PolicyTemplate (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  policyTemplateCategoryId VARCHAR(100),
  name LONGTEXT,
  policyType INTEGER,
  objVersion LONGTEXT,
  description LONGTEXT,
  allowedOperations LONGTEXT
);

CREATE TABLE VMO_PolicyTemplateCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name LONGTEXT,
  description LONGTEXT
);

CREATE TABLE VMO_ResourceElement (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  resourceElementCategoryId VARCHAR(100),
  name LONGTEXT,
  mimeType LONGTEXT,
  objVersion LONGTEXT,
  description LONGTEXT,
  contentSize BIGINT
);

CREATE TABLE VMO_ResourceElementCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name LONGTEXT,
  description LONGTEXT
);

CREATE TABLE VMO_ResourceElementContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  resourceElementId VARCHAR(100),
  content LONGBLOB,
  obfuscationOwner LONGTEXT
);

CREATE TABLE VMO_ScriptModule (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  scriptModuleCategoryId VARCHAR(100),
  name LONGTEXT,
  xmlParameter LONGTEXT,
  returnType LONGTEXT,
  scriptMode INTEGER,
  objVersion LONGTEXT,
  description LONGTEXT,
  allowedOperations LONGTEXT,
  objLocked INTEGER,
  actionPurpose INTEGER
);

CREATE TABLE VMO_ScriptModuleCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name LONGTEXT,
  description LONGTEXT
);

CREATE TABLE VMO_ScriptModuleContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  scriptModuleId VARCHAR(100),
  xmlContent LONGTEXT,
  obfuscationOwner LONGTEXT
);

CREATE TABLE VMO_SubWorkflowToken (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowId VARCHAR(100),
  workflowTokenId VARCHAR(100),
  parentWfTokenId VARCHAR(100),
  serverUri LONGTEXT,
  globalState LONGTEXT,
  itemName LONGTEXT,
  runningUserName LONGTEXT,
  runningPassword LONGTEXT
);

CREATE TABLE VMO_SubWorkflowTokenContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  subWorkflowTokenId VARCHAR(100),
  xmlContent LONGTEXT
);

CREATE TABLE VMO_Task (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowId VARCHAR(100),
  name LONGTEXT,
  xmlParameters LONGTEXT,
  taskState INTEGER,
  executionDate DATETIME,
  recurrencePattern LONGTEXT,
  recurrenceCycle LONGTEXT,
  recurrenceEndDate DATETIME,
  lastExecutionDate DATETIME,
  runningUserName LONGTEXT,
  runningPassword LONGTEXT,
  restartMode INTEGER,
  description LONGTEXT
);

CREATE TABLE VMO_VersionHistory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  dunesObjectId VARCHAR(100),
  xmlContent LONGTEXT,
  lastContentSignature LONGBLOB
);

CREATE TABLE VMO_WebView (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name LONGTEXT,
  state INTEGER,
  objVersion LONGTEXT,
  description LONGTEXT,
  allowedOperations LONGTEXT,
  urlFolder LONGTEXT,
  webViewVersion INTEGER,
  xmlLinks LONGTEXT
);

CREATE TABLE VMO_WebViewContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  webViewId VARCHAR(100),
  content LONGBLOB
);

CREATE TABLE VMO_Workflow (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowCategoryId VARCHAR(100),
  name LONGTEXT,
  objectName LONGTEXT,
  objVersion LONGTEXT,
  description LONGTEXT,
  allowedOperations LONGTEXT,
  referenceTypes LONGTEXT,
  restartMode INTEGER,
  objLocked INTEGER
);

CREATE TABLE VMO_WorkflowCategory (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  parentCategoryId VARCHAR(100),
  name LONGTEXT,
  description LONGTEXT
);

CREATE TABLE VMO_WorkflowContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowId VARCHAR(100),
  xmlContent LONGTEXT,
  obfuscationOwner LONGTEXT
);

CREATE TABLE VMO_WorkflowInput (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowTokenId VARCHAR(100),
  name LONGTEXT,
  ldapGroupName LONGTEXT,
  creationDate DATETIME,
  inputState INTEGER,
  description LONGTEXT
);

CREATE TABLE VMO_WorkflowInputContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  workflowInputId VARCHAR(100),
  xmlContent LONGTEXT
);

CREATE TABLE VMO_WorkflowToken (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  taskId VARCHAR(100),
  wfExecutionStack LONGTEXT,
  itemNameStack LONGTEXT,
  itemDisplayNameStack LONGTEXT,
  itemStackForDisplay LONGTEXT,
  currentItemState LONGTEXT,
  globalState LONGTEXT,
  businessState LONGTEXT,
  startDate DATETIME,
  endDate DATETIME,
  title LONGTEXT,
  runningUserName LONGTEXT,
  runningPassword LONGTEXT
);

CREATE TABLE VMO_WorkflowTokenContent (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  xmlContent LONGTEXT,
  workflowTokenId VARCHAR(100)
);

CREATE TABLE VMO_LicenseItem (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  licenseTarget LONGTEXT,
  licenseOwner LONGTEXT,
  licenseString LONGTEXT,
  licenseDescription LONGTEXT
);

CREATE TABLE VMO_Lock (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  owner VARCHAR(100)
);

CREATE TABLE VMO_Keystore (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  content LONGTEXT
);

CREATE TABLE VMO_UUIDKey (
  name VARCHAR(100) NOT NULL PRIMARY KEY,
  highKey VARCHAR(64)
);
