// Relays the page's member-session requests to the app and posts each answer back to the page.
// The page sends { channel: "member-session", id, type: "read" | "write", value }.
window.addEventListener("message", (event) => {
  const request = event.data;
  if (event.source !== window || !request || request.channel !== "member-session") return;
  browser.runtime.sendNativeMessage("memberSession", { type: request.type, value: request.value })
    .then((answer) => window.postMessage(
      { channel: "member-session-answer", id: request.id, answer }, window.location.origin));
});
