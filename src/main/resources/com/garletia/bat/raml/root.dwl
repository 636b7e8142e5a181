suite("{%RAML_TITLE%}") in [
{%SCENARIOS%}
]
