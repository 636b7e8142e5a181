%dw 2.0
output application/xml
---
{
  html: {
    head: { title: payload.name },
    body: {
      h1: payload.name,
      p: "Passed: " ++ payload.pass,
      ul: { li: payload.result.name }
    }
  }
}
