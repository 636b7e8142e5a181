%dw 2.0
output application/json
---
{
  name: payload.name,
  pass: payload.pass,
  results: payload.result map (result) -> { name: result.name, pass: result.pass }
}
