-- assets/initialData/country/country.db (CountryDBOpenHelper copies it; CountryInfoManager reads it).
-- One name column per app language (CountryInfoManager.getColumnNameFromLangCode); names in plain English.
-- Every letter of the country screen's side index (#, A-Z without J and X) starts a name: the index maps
-- its n-th letter to the n-th first letter of the list (SettingsUserSettingSelectCountryFragment).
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
 (208, 'DK', 'Denmark', 'Denmark', 'Denmark', 'Denmark', 'Denmark', 'Denmark'),
 (404, 'KE', 'Kenya', 'Kenya', 'Kenya', 'Kenya', 'Kenya', 'Kenya'),
 (442, 'LU', 'Luxembourg', 'Luxembourg', 'Luxembourg', 'Luxembourg', 'Luxembourg', 'Luxembourg'),
 (512, 'OM', 'Oman', 'Oman', 'Oman', 'Oman', 'Oman', 'Oman'),
 (634, 'QA', 'Qatar', 'Qatar', 'Qatar', 'Qatar', 'Qatar', 'Qatar'),
 (876, 'WF', 'Wallis and Futuna', 'Wallis and Futuna', 'Wallis and Futuna', 'Wallis and Futuna', 'Wallis and Futuna', 'Wallis and Futuna'),
 (887, 'YE', 'Yemen', 'Yemen', 'Yemen', 'Yemen', 'Yemen', 'Yemen'),
 (894, 'ZM', 'Zambia', 'Zambia', 'Zambia', 'Zambia', 'Zambia', 'Zambia'),
 (818, 'EG', 'Egypt', 'Egypt', 'Egypt', 'Egypt', 'Egypt', 'Egypt');
