#!/usr/bin/env python3
"""Stand-in for the SGA queue server: only the calls the totem app makes.

  GET /totem/detalhes/chave/{key}                         the totem's details from totem.json
  GET /api/emitir-senha/servico/{id}/preferencial/{0|1|2}[/whatsapp/{number}]
                                                          issues a ticket: {"id": ..., "data": code}
  GET {template logo path}                                the logo (logo.png)

Usage: python3 stubs/sga_server.py PORT   (listens on 127.0.0.1)"""
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

HERE = os.path.dirname(os.path.abspath(__file__))
TOTEMS = json.load(open(os.path.join(HERE, "totem.json"), encoding="utf-8"))
SERVICES = {s["id"]: s for t in TOTEMS.values() for s in t["servicos"]}
LOGOS = {t["template"]["logo"] for t in TOTEMS.values()}
DETAILS = "/totem/detalhes/chave/"
ISSUE = re.compile(r"/api/emitir-senha/servico/(\d+)/preferencial/([012])(?:/whatsapp/(\d+))?")
lock, issued, numbers = Lock(), [0], {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        issue = ISSUE.fullmatch(path)
        if path.startswith(DETAILS) and path[len(DETAILS):] in TOTEMS:
            self.answer(json.dumps(TOTEMS[path[len(DETAILS):]]).encode(), "application/json")
        elif issue and int(issue[1]) in SERVICES:
            service = SERVICES[int(issue[1])]
            with lock:
                issued[0] += 1
                numbers[service["id"]] = numbers.get(service["id"], 0) + 1
                ticket = {"id": issued[0], "data": "%s%03d" % (service["sigla"], numbers[service["id"]])}
            print("ticket %s (id %d): %s, preferencial %s, whatsapp %s"
                  % (ticket["data"], ticket["id"], service["nome"], issue[2], issue[3] or "-"), flush=True)
            self.answer(json.dumps(ticket).encode(), "application/json")
        elif path in LOGOS:
            self.answer(open(os.path.join(HERE, "logo.png"), "rb").read(), "image/png")
        else:
            self.send_error(404)

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
