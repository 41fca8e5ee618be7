#!/usr/bin/env python3
# Stand-in for the payments API (the service owner's server, which this machine lacks). It serves
# the calls that afrik.cm.om.utiles.BEUtilVue makes, from a JSON file of transactions named on the
# command line, and writes statuses and responses back into that file as they change.
#   python3 stubs/api.py TRANSACTIONS.json [PORT]        (port 8089 by default, on localhost)
#   GET  /transactions/pending?service_id=S&limit=N   PENDING transactions of service S, N at most
#   POST /transactions/status   {"transaction_id", "status"}
#   POST /transactions/response {"transaction_id", "response"}
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

FILE = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8089


def load():
    with open(FILE) as f:
        return json.load(f)


class Api(BaseHTTPRequestHandler):
    def answer(self, code, message, data):
        body = json.dumps({"statut_code": code, "message": message, "data": data}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != "/transactions/pending" or "service_id" not in query or "limit" not in query:
            return self.answer(400, "requete inconnue", [])
        service, limit = int(query["service_id"][0]), int(query["limit"][0])
        pending = [t for t in load() if t["service_id"] == service and t["status"] == "PENDING"]
        self.answer(200, "OK", pending[:limit])

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        field = {"/transactions/status": "status", "/transactions/response": "response"}.get(self.path)
        transactions = load()
        found = [t for t in transactions if t["transaction_id"] == request.get("transaction_id")]
        if field is None or field not in request or not found:
            return self.answer(404, "transaction introuvable", {})
        found[0][field] = request[field]
        with open(FILE, "w") as f:
            json.dump(transactions, f, indent=1)
        self.answer(200, "OK", found[0])


HTTPServer(("localhost", PORT), Api).serve_forever()
