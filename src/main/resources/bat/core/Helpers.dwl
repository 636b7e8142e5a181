%dw 2.0
// Keeps class metadata only for the classes of allowList. Values of this engine carry no class
// metadata, so the value is given back as it is.
fun filterMetadata(value, allowList) = value
