http://www.sermons.example/quote/img/quote.png
42
