-- Stand-in for the BTS database on Microsoft SQL Server (schemas dbo and dbnir), for H2 in MODE=MSSQLServer.
-- Run by the data sources' JDBC URL (stubs/work/yEM.datasources, INIT=RUNSCRIPT FROM '../bts-h2.sql') on every
-- connection: tables are created only when missing and the sample rows only go into an empty table, so updates
-- made by the program (setstate/setproto) stay. Delete stubs/work/db/ to start again from these rows.
CREATE SCHEMA IF NOT EXISTS dbo;
CREATE SCHEMA IF NOT EXISTS dbnir;
CREATE TABLE IF NOT EXISTS dbo.TBL_GESTORI (CODICE INT PRIMARY KEY, DESCRIZIONE VARCHAR(100));
CREATE TABLE IF NOT EXISTS dbo.TBL_UTENTI (ID_UTENTE INT PRIMARY KEY, UTENTE VARCHAR(50), PWD VARCHAR(50));
CREATE TABLE IF NOT EXISTS dbo.TBL_DESCRIZIONE_FLAG_realizz (id_flag INT PRIMARY KEY, descr_flag VARCHAR(50));
CREATE TABLE IF NOT EXISTS dbo.TBL_SITI (ID_Sito INT PRIMARY KEY, codice_sito VARCHAR(20), Gestore INT,
  Provincia VARCHAR(50), Comune VARCHAR(100), Indirizzo VARCHAR(200), Stato_Parere CHAR(1), Flag_realizzato INT,
  Tipologia INT, Pt_RicARP VARCHAR(50), Dt_RicARP DATE, Pt_RilPar VARCHAR(50), Dt_RilPar DATE, NoteSito VARCHAR(500),
  NoteArpa VARCHAR(500), ID_Utente INT, Coord_X FLOAT, Coord_Y FLOAT, Quota FLOAT, Dt_Modifica DATETIME);
CREATE TABLE IF NOT EXISTS dbo.TBL_CELLE (Sito INT, Cella INT, ID_Utente INT, Frequenza FLOAT, Guadagno FLOAT,
  Direzione FLOAT, Tilt_Elettrico FLOAT, Tilt_Mecc FLOAT, Marca_Antenna VARCHAR(50), Modello_Antenna VARCHAR(50),
  Altezza FLOAT, Potenza FLOAT, Tecnologia VARCHAR(20), ID_Diagramma INT, Dt_Modifica DATETIME, PRIMARY KEY (Sito, Cella));
CREATE TABLE IF NOT EXISTS dbo.TBL_INTERVENTI (ID_Intervento INT PRIMARY KEY, Data_Intervento DATETIME, Descrizione VARCHAR(200));
CREATE TABLE IF NOT EXISTS dbo.TBL_PUNTI (ID_Punto INT PRIMARY KEY, ID_Intervento INT, X FLOAT, Y FLOAT, Z FLOAT, Valore FLOAT);
CREATE TABLE IF NOT EXISTS dbnir.modelli (idmod INT PRIMARY KEY, modello VARCHAR(50), marca VARCHAR(50));
CREATE TABLE IF NOT EXISTS dbnir.diagrammi (idmod INT, grado INT, atto FLOAT, attv FLOAT, PRIMARY KEY (idmod, grado));

INSERT INTO dbo.TBL_GESTORI SELECT * FROM (VALUES (1, 'TIM'), (2, 'Vodafone')) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_GESTORI);
INSERT INTO dbo.TBL_UTENTI SELECT * FROM (VALUES (1, 'MROSSI', 'secret'), (2, 'GBIANCHI', 'pw')) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_UTENTI);
INSERT INTO dbo.TBL_DESCRIZIONE_FLAG_realizz SELECT * FROM (VALUES (0, 'Da realizzare'), (1, 'Realizzato'),
  (2, 'In costruzione'), (3, 'Archiviato'), (4, 'Favorevole'), (5, 'Dismesso'), (6, 'Non realizzato')) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_DESCRIZIONE_FLAG_realizz);
INSERT INTO dbo.TBL_SITI (ID_Sito, codice_sito, Gestore, Provincia, Comune, Indirizzo, Stato_Parere, Flag_realizzato,
  Tipologia, Pt_RicARP, Dt_RicARP, Pt_RilPar, Dt_RilPar, NoteSito, NoteArpa, ID_Utente, Coord_X, Coord_Y, Quota)
  SELECT * FROM (VALUES
  (1001, 'UD001', 1, 'UD', 'Udine', 'Via Roma 1', 'F', 4, 0, '1234', DATE '2024-01-15', '5678', DATE '2024-02-10', 'tetto', 'verificato', 1, 2383500.0, 5103400.0, 110.0),
  (1002, 'TS001', 2, 'TS', 'Trieste', 'Piazza Unita 2', 'L', 0, 0, '2345', DATE '2024-03-05', NULL, NULL, 'palo', '', 2, 2425000.0, 5060000.0, 30.0),
  (1003, 'UD002', 2, 'UD', 'Udine', 'Via Aquileia 9', 'C', 0, 0, '3456', DATE '2024-01-20', '6789', DATE '2024-02-20', '', '', 1, 2384200.0, 5103900.0, 112.0)) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_SITI);
INSERT INTO dbo.TBL_CELLE (Sito, Cella, ID_Utente, Frequenza, Guadagno, Direzione, Tilt_Elettrico, Tilt_Mecc,
  Marca_Antenna, Modello_Antenna, Altezza, Potenza, Tecnologia, ID_Diagramma) SELECT * FROM (VALUES
  (1001, 1, 1, 1800.0, 17.5, 0.0, 2.0, 0.0, 'Kathrein', '742266_02T', 25.0, 20.0, 'LTE', 10),
  (1001, 2, 1, 1800.0, 17.5, 120.0, 6.0, 2.0, 'Kathrein', '742266_02T', 25.0, 20.0, 'LTE', 10),
  (1002, 1, 2, 2100.0, 18.0, 240.0, 4.0, 0.0, 'Huawei', 'A19451_04T', 30.0, 40.0, 'UMTS', 11),
  (1003, 1, 1, 800.0, 15.0, 90.0, 0.0, 0.0, 'Huawei', 'A79999_00T', 20.0, 10.0, 'LTE', 11)) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_CELLE);
INSERT INTO dbo.TBL_INTERVENTI SELECT * FROM (VALUES (1, TIMESTAMP '2024-04-02 10:00:00', 'Misure Via Roma')) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_INTERVENTI);
INSERT INTO dbo.TBL_PUNTI SELECT * FROM (VALUES (1, 1, 2383550.0, 5103420.0, 111.5, 0.85), (2, 1, 2383600.0, 5103380.0, 111.5, 1.12)) v
  WHERE NOT EXISTS (SELECT 1 FROM dbo.TBL_PUNTI);
INSERT INTO dbnir.modelli SELECT * FROM (VALUES (10, '742266_02T', 'Kathrein'), (11, 'A19451_04T', 'Huawei')) v
  WHERE NOT EXISTS (SELECT 1 FROM dbnir.modelli);
-- linear attenuations (1 = no loss) every 90 degrees
INSERT INTO dbnir.diagrammi SELECT * FROM (VALUES (10, 0, 1.0, 1.0), (10, 90, 0.1, 0.05), (10, 180, 0.01, 0.1), (10, 270, 0.1, 0.05),
  (11, 0, 1.0, 1.0), (11, 90, 0.5, 0.01), (11, 180, 0.001, 0.5), (11, 270, 0.5, 0.01)) v
  WHERE NOT EXISTS (SELECT 1 FROM dbnir.diagrammi);
