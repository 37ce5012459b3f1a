#!/usr/bin/env python3
"""Stand-in for the vibration-monitoring cloud API and the update file, which cannot be had here.

A small HTTP server on 127.0.0.1 that does, in memory, the work the app's calls need: accounts with
their own organization on the free plan (POST /api_usuarios.php), login (POST /api_login.php),
measurements stored per machine and component under the plan's equipment limit (POST /api.php, raw
samples or FFT rows) and the current version text (GET /app_version.txt). Plans, their limits, the
version text and the alert thresholds per machine-component come from vibra_stub.json beside it.

    python3 stubs/vibra_stub.py [--port 8099] [--data stubs/vibra_stub.json]

Prints "listening on PORT" once ready (with --port 0 the system picks the port).
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
users = {}          # e-mail -> {"nome", "senha", "org"}
orgs = {}           # organization id -> {"plano", "maquinas", "componentes", "ativos": {(m, c): [medições]}}
data = {}


def org_counts(org):
    return {"equipamentos_cadastrados": len(org["ativos"]), "limite": data["planos"][org["plano"]], "plano": org["plano"]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body, content_type="application/json; charset=utf-8"):
        raw = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path == "/app_version.txt":
            self.reply(200, data["versao_app"] + "\n", "text/plain; charset=utf-8")
        else:
            self.reply(404, {"ok": False, "msg": "não encontrado"})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
        except ValueError:
            return self.reply(400, {"ok": False, "msg": "JSON inválido"})
        routes = {"/api_usuarios.php": self.register, "/api_login.php": self.login, "/api.php": self.measurement}
        if self.path not in routes:
            return self.reply(404, {"ok": False, "msg": "não encontrado"})
        with lock:
            self.reply(*routes[self.path](body))

    def register(self, body):
        body = body if isinstance(body, dict) else {}
        nome, email, senha = (str(body.get(k) or "").strip() for k in ("nome", "email", "senha"))
        if not (nome and email and senha):
            return 400, {"ok": False, "msg": "Nome, e-mail e senha são obrigatórios."}
        if body.get("aceite_termos") is not True:
            return 400, {"ok": False, "msg": "É preciso aceitar os termos de uso."}
        if email.lower() in users:
            return 409, {"ok": False, "msg": "E-mail já cadastrado."}
        org_id = "ORG-%04d" % (len(orgs) + 1)
        orgs[org_id] = {"plano": "free", "maquinas": [], "componentes": [], "ativos": {}}
        users[email.lower()] = {"nome": nome, "senha": senha, "org": org_id}
        return 201, {"ok": True, "msg": "Cadastro realizado com sucesso!"}

    def login(self, body):
        body = body if isinstance(body, dict) else {}
        user = users.get(str(body.get("email") or "").lower())
        if user is None or user["senha"] != body.get("senha"):
            return 401, {"ok": False, "msg": "Credenciais inválidas"}
        org = orgs[user["org"]]
        counts = org_counts(org)
        return 200, {"ok": True, "organizacao": user["org"],
                     "usuario": {"nome": user["nome"], "licensa": org["plano"],
                                 "equipamentos_cadastrados": counts["equipamentos_cadastrados"],
                                 "limite_equipamentos": counts["limite"]},
                     "maquinas": org["maquinas"], "componentes": org["componentes"]}

    def measurement(self, body):
        user = users.get((self.headers.get("X-Login") or "").lower())
        if user is None or user["senha"] != self.headers.get("X-Password") or user["org"] != self.headers.get("X-Organization"):
            return 401, {"ok": False, "msg": "Credenciais inválidas"}
        fft = isinstance(body, list)
        head = (body[0] if body else {}) if fft else (body or {})
        maquina, componente = str(head.get("maquina") or "").strip(), str(head.get("componente") or "").strip()
        if not maquina or not componente:
            return 400, {"ok": False, "msg": "Máquina e componente são obrigatórios."}
        if fft:
            registros = len(body)
            picos = {axis: max(float(row[axis]) for row in body) for axis in ("x", "y", "z")}
        else:
            registros = len(head.get("x") or [])
            picos = None
        if registros == 0:
            return 400, {"ok": False, "msg": "Nenhum dado recebido."}
        org = orgs[user["org"]]
        key = (maquina, componente)
        if key not in org["ativos"] and len(org["ativos"]) >= data["planos"][org["plano"]]:
            return 400, dict(ok=False, msg="limite_atingido", **org_counts(org))
        history = org["ativos"].setdefault(key, [])
        previous = next((m for m in reversed(history) if m["picos"]), None)
        history.append({"data": head.get("data"), "picos": picos, "registros": registros,
                        "freq": self.headers.get("X-Freq"), "rms_global": head.get("rms_global"), "obs": head.get("obs")})
        for name, lista in ((maquina, org["maquinas"]), (componente, org["componentes"])):
            if name not in lista:
                lista.append(name)
        answer = dict(ok=True, msg="Medição recebida.", registros=registros, **org_counts(org))
        if fft:
            answer["picos_salvos"] = picos
            if previous:
                answer["medicao_existente"] = dict(previous["picos"], data=previous["data"])
            limites = data["limites"].get("%s-%s" % key)
            if limites:
                answer["limites"] = limites
        return 200, answer


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--data", default=__file__.rsplit(".", 1)[0] + ".json")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
