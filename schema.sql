-- Database, user and route table named in db.properties. Run as root over the local socket:
-- mariadb < schema.sql (safe to run again).
CREATE DATABASE IF NOT EXISTS fpminer;
CREATE USER IF NOT EXISTS 'fpminer'@'%' IDENTIFIED BY 'fpminer';
GRANT ALL PRIVILEGES ON fpminer.* TO 'fpminer'@'%';

CREATE TABLE IF NOT EXISTS fpminer.route (
    camera_id VARCHAR(64) NOT NULL,
    pattern_id INT NOT NULL,
    route_id INT NOT NULL,
    profile_description_id INT NOT NULL,
    user_id VARCHAR(64) NOT NULL,
    object_type VARCHAR(32) NOT NULL,
    support INT NOT NULL,
    length INT NOT NULL
);
