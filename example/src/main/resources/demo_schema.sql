CREATE TABLE IF NOT EXISTS t_demo_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_demo_customer_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_demo_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcustomerid BIGINT);
CREATE TABLE IF NOT EXISTS t_demo_billentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fmaterial VARCHAR(100), fqty NUMERIC(19,4));
