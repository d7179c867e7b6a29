-- Each site's Amazon S3 credentials (PostgreSQL).
CREATE TABLE IF NOT EXISTS ISAmazonS3 (
	AS3SiteId NUMERIC,
	AccessKey VARCHAR(255),
	SecretKey BYTEA
);
