<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Jalan Web Service</title></head>
<body>
<h1>Jalan Web Service</h1>
<p>Hotel information in this app is provided by the Jalan Web Service.</p>
<p>Rates and room availability may change; please check with the hotel before you book.</p>
</body></html>
