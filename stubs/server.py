#!/usr/bin/env python3
"""Stand-in for the news server, which this project does not hold: serves the four requests of the
app's ArticleService from articles.json beside it (in order of id), PAGE articles a page.
GET /articles and /categories/CATEGORY/articles give the first page; ?after=ID the page after the
article ID; past the end an empty list. Usage: server.py [port], 8808 by default."""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE = 10
ARTICLES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'articles.json')))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        path = url.path.strip('/').split('/')
        if path == ['articles']:
            articles = ARTICLES
        elif len(path) == 3 and path[0] == 'categories' and path[2] == 'articles':
            articles = [a for a in ARTICLES if a['category'] == path[1]]
        else:
            return self.send_error(404)
        after = int(parse_qs(url.query).get('after', ['-1'])[0])
        body = json.dumps([a for a in articles if a['id'] > after][:PAGE]).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


ThreadingHTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8808), Handler).serve_forever()
