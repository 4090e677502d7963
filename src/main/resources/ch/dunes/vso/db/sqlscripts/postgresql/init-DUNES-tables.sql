-- Initial rows: the predefined configuration categories and the schema version that
-- GenericDBInstaller and ServerChecker read (DBInstaller.CURR_DB_VERSION).

INSERT INTO VMO_ConfigCategory (id, name, description) VALUES ('cat_lic', 'LICENSE', NULL);
INSERT INTO VMO_ConfigCategory (id, name, description) VALUES ('cat_info', 'INFO', NULL);

INSERT INTO VMO_ConfigItem (id, configCategoryId, name, itemValue, itemType) VALUES ('item_db_version', 'cat_info', 'DATABASE VERSION', '1.42', 0);
