-- Platform stand-in's seed rows, loaded by Hibernate after it creates the schema: the system domain 1 with its main group, group 14 for personal users' principals, and the config manager admin.
INSERT INTO CORE_Domain (id, Name_TX, Note_TX) VALUES (1, 'system', 'System domain');
INSERT INTO CORE_Group (id, Name_TX, Domain) VALUES (1, '%DepartmentRoot%', 1);
INSERT INTO CORE_Group (id, Name_TX, Parent, Domain) VALUES (14, 'Personal', 1, 1);
UPDATE CORE_Domain SET MainGroup = 1 WHERE id = 1;
INSERT INTO SEC_Principal (id, Name_TX, LoginId_TX, GroupId, Domain, SystemPermission_NR) VALUES (1, 'Administrator', 'admin', 1, 1, 1);
