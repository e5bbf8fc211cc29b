<html><head><meta charset="utf-8"><title>下载</title></head>
<body><a href="http://127.0.0.1:8082/mobile/zgwifi.apk">下载zgwifi安卓版</a></body></html>
