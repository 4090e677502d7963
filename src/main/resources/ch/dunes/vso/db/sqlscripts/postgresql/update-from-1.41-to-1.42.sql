-- Update of a version 1.41 database to version 1.42: the tables are those of 1.41, only the
-- recorded version changes.
UPDATE VMO_ConfigItem SET itemValue = '1.42' WHERE id = 'item_db_version';
