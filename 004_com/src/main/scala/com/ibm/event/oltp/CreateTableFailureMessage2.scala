package com.ibm.event.oltp

object CreateTableFailureMessage2 {
  val message = "9\u0013S\u0012'\u0011x(f\f\u0002\u0014\u001D6P1S}[ Va(ue\u0011\u0010\u0006H\u0011\u001C?iD^@Q~b&mpcOp\u0010v\u0002@z\u000F<0M5TJ\u0010RL*\u001A\u0011PW.H\u001B\u0005#k.~5Xd_<\u0006[\u001D\u0012aDB\u0019\u0012h\t 4\"kATN\u0007#\u0007\u0014\u0000#F)\u0015:\u000F#KBbd/40`>!\u0000\u0018'\\mW\u0018pk(oTXt>I\"myi\u0000 `?]IvEkmM8\t!\n;,n\u001E\u0002ti\u001BxrVH?\rzl\u0002_\u001F\u00067VS\u0017R\u0011:'\u00004\\EO=Z\u0018N,\\\u0017XC\u000E0==`U`'\u000b\nv\u0001D{ON"
}
