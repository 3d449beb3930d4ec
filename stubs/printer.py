#!/usr/bin/env python3
"""Stand-in for the network ESC/POS ticket printer (a device): listens on 127.0.0.1:9100,
takes connections one after another and appends the bytes of each to the file given.

Usage: python3 stubs/printer.py FILE"""
import socket, sys

with socket.create_server(("127.0.0.1", 9100)) as server:
    while True:
        connection, _ = server.accept()
        with connection, open(sys.argv[1], "ab") as out:
            while data := connection.recv(4096):
                out.write(data)
