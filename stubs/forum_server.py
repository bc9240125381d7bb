#!/usr/bin/env python3
"""Stand-in for the game's message-board server, which can't be had.

GET /jhxq/RC?c=sendMSG&j=8&uname=NAME&msg=TEXT   stores a post, answers "ok"
GET /jhxq/RC?c=getMSG&j=8&type=T&rc=N&page=P     page P (from 1) of N posts as "name|text|" records:
                                                 type 0 newest first, type 1 (highlights) oldest first
GET /jhxq/RC?c=getNotice&j=8                     the announcement
Usage: python3 stubs/forum_server.py PORT"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NOTICE = '欢迎来到游戏论坛！文明发言，共建和谐社区。'
posts = []


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path != '/jhxq/RC':
            return self.answer(404, '')
        c = q.get('c')
        if c == 'sendMSG':
            posts.append((q.get('uname', ''), q.get('msg', '')))
            return self.answer(200, 'ok')
        if c == 'getMSG':
            rc, page = int(q.get('rc', '5')), int(q.get('page', '1'))
            shown = posts[::-1] if q.get('type', '0') == '0' else posts
            part = shown[(page - 1) * rc:page * rc] if page > 0 else []
            if not part:
                return self.answer(200, '没有更多留言|')
            return self.answer(200, ''.join('%s|%s|' % p for p in part))
        if c == 'getNotice':
            return self.answer(200, NOTICE)
        return self.answer(400, '')

    def answer(self, code, body):
        data = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
