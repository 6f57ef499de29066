#!/usr/bin/env python3
"""Stand-in for a chat model: an OpenAI-compatible /v1/chat/completions endpoint on 127.0.0.1.

A real model is an outside service that can't be had here. This one answers each chat request with
the next step of a script file, a JSON list of steps:
  {"tool": "name", "args": {...}}                    one tool call
  {"tools": [{"tool": "name", "args": {...}}, ...]}  several tool calls in one answer
  {"text": "..."}                                    a final text without tool calls
A step calling a tool the request does not offer answers 400; when the script is spent it answers 500.
Usage: chat_model.py --script FILE --port N [--transcript FILE]. Port 0 picks a free port; the port
is printed on the first line of stdout. The transcript gets each request's messages as one JSON line.
"""
import argparse
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, HTTPServer


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--script", required=True)
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--transcript")
    options = parser.parse_args()
    with open(options.script, encoding="utf-8") as f:
        steps = json.load(f)
    lock = threading.Lock()
    state = {"next": 0}

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if not self.path.rstrip("/").endswith("/chat/completions"):
                return self.answer(404, {"error": {"message": "Only /v1/chat/completions is served."}})
            with lock:
                index = state["next"]
                state["next"] += 1
                if options.transcript:
                    with open(options.transcript, "a", encoding="utf-8") as log:
                        log.write(json.dumps(body.get("messages", [])) + "\n")
            if index >= len(steps):
                return self.answer(500, {"error": {"message": f"The script has {len(steps)} steps; this is request {index + 1}."}})
            step = steps[index]
            calls = step.get("tools") or ([step] if "tool" in step else [])
            offered = {t.get("function", {}).get("name") for t in body.get("tools", [])}
            missing = [call["tool"] for call in calls if call["tool"] not in offered]
            if missing:
                return self.answer(400, {"error": {"message": f"Step {index + 1} calls {', '.join(missing)}, not offered."}})
            message = {"role": "assistant", "content": step.get("text")}
            if calls:
                message["tool_calls"] = [
                    {"id": f"call_{index + 1}_{n + 1}", "type": "function",
                     "function": {"name": call["tool"], "arguments": json.dumps(call.get("args", {}))}}
                    for n, call in enumerate(calls)
                ]
            self.answer(200, {
                "id": f"chatcmpl-{index + 1}", "object": "chat.completion", "created": int(time.time()),
                "model": body.get("model", ""),
                "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if calls else "stop"}],
                "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
            })

        def answer(self, status, payload):
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, format, *args):
            sys.stderr.write("chat_model: " + (format % args) + "\n")

    server = HTTPServer(("127.0.0.1", options.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
