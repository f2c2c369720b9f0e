-- assets/initialData/country/country.db (CountryDBOpenHelper copies it; CountryInfoManager reads it).
-- One name column per app language (CountryInfoManager.getColumnNameFromLangCode); names in plain English.
CREATE TABLE country (numeric INTEGER, alpha2 TEXT, en TEXT, ja TEXT, ko TEXT, zhTW TEXT, zhCN TEXT, th TEXT);
INSERT INTO country (numeric, alpha2, en, ja, ko, zhTW, zhCN, th) VALUES
 (392, 'JP', 'Japan', 'Japan', 'Japan', 'Japan', 'Japan', 'Japan'),
 (840, 'US', 'United States', 'United States', 'United States', 'United States', 'United States', 'United States'),
 (124, 'CA', 'Canada', 'Canada', 'Canada', 'Canada', 'Canada', 'Canada'),
 (484, 'MX', 'Mexico', 'Mexico', 'Mexico', 'Mexico', 'Mexico', 'Mexico'),
 (76, 'BR', 'Brazil', 'Brazil', 'Brazil', 'Brazil', 'Brazil', 'Brazil'),
 (826, 'GB', 'United Kingdom', 'United Kingdom', 'United Kingdom', 'United Kingdom', 'United Kingdom', 'United Kingdom'),
 (250, 'FR', 'France', 'France', 'France', 'France', 'France', 'France'),
 (276, 'DE', 'Germany', 'Germany', 'Germany', 'Germany', 'Germany', 'Germany'),
 (380, 'IT', 'Italy', 'Italy', 'Italy', 'Italy', 'Italy', 'Italy'),
 (724, 'ES', 'Spain', 'Spain', 'Spain', 'Spain', 'Spain', 'Spain'),
 (643, 'RU', 'Russia', 'Russia', 'Russia', 'Russia', 'Russia', 'Russia'),
 (156, 'CN', 'China', 'China', 'China', 'China', 'China', 'China'),
 (344, 'HK', 'Hong Kong', 'Hong Kong', 'Hong Kong', 'Hong Kong', 'Hong Kong', 'Hong Kong'),
 (158, 'TW', 'Taiwan', 'Taiwan', 'Taiwan', 'Taiwan', 'Taiwan', 'Taiwan'),
 (410, 'KR', 'South Korea', 'South Korea', 'South Korea', 'South Korea', 'South Korea', 'South Korea'),
 (764, 'TH', 'Thailand', 'Thailand', 'Thailand', 'Thailand', 'Thailand', 'Thailand'),
 (702, 'SG', 'Singapore', 'Singapore', 'Singapore', 'Singapore', 'Singapore', 'Singapore'),
 (458, 'MY', 'Malaysia', 'Malaysia', 'Malaysia', 'Malaysia', 'Malaysia', 'Malaysia'),
 (360, 'ID', 'Indonesia', 'Indonesia', 'Indonesia', 'Indonesia', 'Indonesia', 'Indonesia'),
 (608, 'PH', 'Philippines', 'Philippines', 'Philippines', 'Philippines', 'Philippines', 'Philippines'),
 (704, 'VN', 'Vietnam', 'Vietnam', 'Vietnam', 'Vietnam', 'Vietnam', 'Vietnam'),
 (356, 'IN', 'India', 'India', 'India', 'India', 'India', 'India'),
 (36, 'AU', 'Australia', 'Australia', 'Australia', 'Australia', 'Australia', 'Australia'),
 (554, 'NZ', 'New Zealand', 'New Zealand', 'New Zealand', 'New Zealand', 'New Zealand', 'New Zealand'),
 (818, 'EG', 'Egypt', 'Egypt', 'Egypt', 'Egypt', 'Egypt', 'Egypt');
