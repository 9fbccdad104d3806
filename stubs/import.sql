-- Platform stand-in's seed rows, loaded by Hibernate after it creates the schema: the system domain 1 with its main group and its own enterprise, group 14 for personal users' principals, and the config manager admin.
INSERT INTO CORE_Domain (id, Name_TX, Note_TX) VALUES (1, 'system', 'System domain');
INSERT INTO CORE_Group (id, Name_TX, Domain) VALUES (1, '%DepartmentRoot%', 1);
INSERT INTO CORE_Group (id, Name_TX, Parent, Domain) VALUES (14, 'Personal', 1, 1);
UPDATE CORE_Domain SET MainGroup = 1 WHERE id = 1;
INSERT INTO RELA_Enterprise (id, Name_TX, DomainName_TX, Domain, FM_CreatePrinId, FM_UpdatePrinId) VALUES (NEXT VALUE FOR SEQ_RELA_ENTERPRISE_ID, 'system', 'system', 1, 0, 0);
INSERT INTO SEC_Principal (id, Name_TX, LoginId_TX, GroupId, Domain, SystemPermission_NR) VALUES (1, 'Administrator', 'admin', 1, 1, 1);
