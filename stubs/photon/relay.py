#!/usr/bin/env python3
"""Stand-in for the Photon game server (its lobby and rooms), which can't be had here.

A relay on the loopback interface for the stand-in libdralenex_photon (dralenex_photon.c beside it).
One TCP connection per client; one message a line, fields split by tabs. Fields arrive already
escaped by the client (backslash, tab, newline as \\\\ \\t \\n) and are passed on as they are.

Client -> relay:
  LOBBY <name>                                 browse: INLOBBY, then ROOMS now and on every change
  HOST <room> <hostName> <passcode> <name>     create the room and join it (actor 1)
  JOIN <room> <name>                           join a room; at most four actors
  SEND <json>                                  to every other actor in the room
Relay -> client:
  INLOBBY
  ROOMS [<room> <hostName> <playerCount> <hasPasscode 1|0>]...
  JOINED <actor>                               actor numbers from 1 in joining order, per room
  ROSTER [<actor> <name>]...                   to every actor of the room on each join and leave
  MSG <senderActor> <json>
  ERROR <message>
A room is gone when its last actor has left (closed the connection).

Address: first argument, else $DRALENEX_PHOTON_RELAY, else 127.0.0.1:47800 (port 0 picks a free
one). Prints "listening <host>:<port>" once it accepts connections.
"""
import asyncio
import os
import sys

MAX_ACTORS = 4
rooms = {}       # room name -> Room
browsers = set()  # clients in the lobby


class Room:
    def __init__(self, name, host_name, has_passcode):
        self.name, self.host_name, self.has_passcode = name, host_name, has_passcode
        self.members = []  # clients in joining order
        self.next_actor = 1


class Client:
    def __init__(self, writer):
        self.writer, self.name, self.room, self.actor = writer, b"", None, 0

    def send(self, *fields):
        self.writer.write(b"\t".join(fields) + b"\n")


def room_list_fields():
    fields = [b"ROOMS"]
    for r in rooms.values():
        fields += [r.name, r.host_name, str(len(r.members)).encode(), b"1" if r.has_passcode else b"0"]
    return fields


def lobby_changed():
    for b in browsers:
        b.send(*room_list_fields())


def roster_changed(room):
    fields = [b"ROSTER"]
    for m in room.members:
        fields += [str(m.actor).encode(), m.name]
    for m in room.members:
        m.send(*fields)


def enter(client, room):
    browsers.discard(client)
    client.room, client.actor = room, room.next_actor
    room.next_actor += 1
    room.members.append(client)
    client.send(b"JOINED", str(client.actor).encode())
    roster_changed(room)
    lobby_changed()


def leave(client):
    browsers.discard(client)
    room, client.room = client.room, None
    if room is None:
        return
    room.members.remove(client)
    if room.members:
        roster_changed(room)
    else:
        del rooms[room.name]
    lobby_changed()


def handle(client, f):
    if f[0] == b"LOBBY" and len(f) >= 2:
        client.name = f[1]
        browsers.add(client)
        client.send(b"INLOBBY")
        client.send(*room_list_fields())
    elif f[0] == b"HOST" and len(f) >= 5 and client.room is None:
        if f[1] in rooms:
            return client.send(b"ERROR", b"Room already exists")
        client.name = f[4]
        rooms[f[1]] = Room(f[1], f[2], f[3] != b"")
        enter(client, rooms[f[1]])
    elif f[0] == b"JOIN" and len(f) >= 3 and client.room is None:
        room = rooms.get(f[1])
        if room is None:
            return client.send(b"ERROR", b"Room not found")
        if len(room.members) >= MAX_ACTORS:
            return client.send(b"ERROR", b"Room is full")
        client.name = f[2]
        enter(client, room)
    elif f[0] == b"SEND" and len(f) >= 2 and client.room is not None:
        for m in client.room.members:
            if m is not client:
                m.send(b"MSG", str(client.actor).encode(), f[1])


async def serve_client(reader, writer):
    client = Client(writer)
    try:
        while line := await reader.readline():
            handle(client, line.rstrip(b"\n").split(b"\t"))
            await writer.drain()
    except (ConnectionError, asyncio.LimitOverrunError, ValueError):
        pass
    finally:
        leave(client)
        writer.close()


async def main():
    address = sys.argv[1] if len(sys.argv) > 1 else os.environ.get("DRALENEX_PHOTON_RELAY", "127.0.0.1:47800")
    host, port = address.rsplit(":", 1)
    server = await asyncio.start_server(serve_client, host, int(port), limit=1 << 20)
    bound = server.sockets[0].getsockname()
    print(f"listening {bound[0]}:{bound[1]}", flush=True)
    await server.serve_forever()


if __name__ == "__main__":
    asyncio.run(main())
