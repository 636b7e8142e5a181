  it must '{%SCENARIO_DESC%}' in [
    {%METHOD%} `{%URL%}` with { {%WITH_CONTENT%} } assert [
      $.response.status mustEqual {%STATUS%}
    ]
  ]
