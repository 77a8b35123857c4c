-- Users of the stand-in content server (COM.FutureTense.CS.Factory).
CREATE TABLE SystemUsers (id VARCHAR(64) PRIMARY KEY, username VARCHAR(64) UNIQUE, password VARCHAR(64), acl VARCHAR(255));
CREATE TABLE SystemUserAttr (id VARCHAR(64), name VARCHAR(64), value VARCHAR(255));
INSERT INTO SystemUsers VALUES ('1', 'fwadmin', 'xceladmin', 'Browser,ElementEditor,PageEditor,TableEditor,Visitor,xceladmin');
INSERT INTO SystemUsers VALUES ('2', 'bob', 'bobpass', 'Browser,Visitor');
INSERT INTO SystemUsers VALUES ('userid=3,ou=people', 'ann', 'annpass', 'Browser');
INSERT INTO SystemUserAttr VALUES ('1', 'email', 'fwadmin@example.com');
INSERT INTO SystemUserAttr VALUES ('2', 'email', 'bob@example.com');
INSERT INTO SystemUserAttr VALUES ('2', 'uid', 'b.smith');
INSERT INTO SystemUserAttr VALUES ('userid=3,ou=people', 'uid', 'a.jones');
