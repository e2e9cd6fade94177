// Stand-in for the class room server the student agent joins (SocketIOAdapter): npm's socket.io on
// path /sio/rooms. Clients join a room under a clientID, send to one client (sendTo) or to the
// rest of the room (sendToAll), list the room's clients (getPeers); the room hears who left.
// Run: node index.js [port] (0 or none: a free port); prints "listening <port>". Loopback only.
const { createServer } = require("http");
const { Server } = require("socket.io");

const http = createServer();
// allowEIO3: the agent's socket.io-client (Java 1.0.x) speaks the v2 protocol
const io = new Server(http, { path: "/sio/rooms", allowEIO3: true });

io.on("connection", (socket) => {
  socket.on("joinroom", (data, ack) => {
    socket.data.clientID = data.userData.clientID;
    socket.data.room = data.roomid;
    socket.join(data.roomid);
    if (ack) ack({ roomid: data.roomid, clientID: socket.data.clientID });
  });
  socket.on("sendTo", async (data, ack) => {
    const peers = (await io.fetchSockets()).filter((s) => s.data.clientID === data.to);
    peers.forEach((s) => s.emit("onPrivateMessage", data.content));
    if (ack) ack(peers.length > 0);
  });
  socket.on("sendToAll", (data) => socket.to(data.room).emit("onBroadcastMessage", data.content));
  socket.on("getPeers", async (data, ack) => {
    const peers = await io.in(data.roomid).fetchSockets();
    if (ack) ack(peers.map((s) => s.data.clientID));
  });
  socket.on("disconnect", () => {
    if (socket.data.room) socket.to(socket.data.room).emit("peer_disconnected", { clientID: socket.data.clientID });
  });
});

http.listen(Number(process.argv[2] || 0), "127.0.0.1", () => console.log("listening " + http.address().port));
