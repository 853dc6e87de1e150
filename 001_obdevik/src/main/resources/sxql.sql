-- The example's table; run on every new connection, so it must run again without harm.
CREATE TABLE IF NOT EXISTS books (id INT PRIMARY KEY, title VARCHAR(80), author VARCHAR(40), published INT);
MERGE INTO books KEY(id) VALUES
 (1, 'Emma', 'Austen', 1815),
 (2, 'Persuasion', 'Austen', 1817),
 (3, 'The Hobbit', 'Tolkien', 1937);
