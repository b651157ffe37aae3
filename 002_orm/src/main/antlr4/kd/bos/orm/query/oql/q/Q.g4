// OQL grammar of QLexer/QParser (kd.bos.orm.query.oql.q), the alternative to the hand-written parser.
// It only splits a query into its clauses; each clause is parsed later by kd.bos.algo.sql.parser.SqlParser.
// QExprVisitor reads the children by position, and every expression, identifier, nonReserved and
// number node has exactly one child. Keywords are upper case: the input is a NoCaseStringStream.
// Generate beside QBaseListener/QBaseVisitor (check in only QLexer.java and QParser.java):
//   java -cp antlr4-4.13.2-complete.jar org.antlr.v4.Tool -visitor -listener -package kd.bos.orm.query.oql.q Q.g4
grammar Q;

parse : queryStatement EOF ;

queryStatement : SELECT top? distinct? selectFields fromEntity whereFilters? groupBys? having? orderBys? ;

top : TOP INTEGER_VALUE ;

distinct : DISTINCT ;

selectFields : expressionList? ;

fromEntity : FROM qualifiedName ;

whereFilters : WHERE expressionList ;

groupBys : GROUP BY expressionList ;

having : HAVING expressionList ;

orderBys : ORDER BY expressionList ;

expressionList : expression+ ;

expression : qualifiedName | number | STRING | OP | DISTINCT | '(' | ')' | ',' | '?' | '*' ;

qualifiedName : identifier ('.' (identifier | '*'))* ;

identifier : IDENTIFIER | QUOTED_ID | nonReserved ;

nonReserved : AND | OR | NOT | IN | LIKE | IS | NULL | AS | ASC | DESC | CASE | WHEN | THEN | ELSE | END
            | BETWEEN | EXISTS ;

number : INTEGER_VALUE | DECIMAL_VALUE ;

SELECT : 'SELECT' ;
TOP : 'TOP' ;
DISTINCT : 'DISTINCT' ;
FROM : 'FROM' ;
WHERE : 'WHERE' ;
GROUP : 'GROUP' ;
BY : 'BY' ;
HAVING : 'HAVING' ;
ORDER : 'ORDER' ;
AND : 'AND' ;
OR : 'OR' ;
NOT : 'NOT' ;
IN : 'IN' ;
LIKE : 'LIKE' ;
IS : 'IS' ;
NULL : 'NULL' ;
AS : 'AS' ;
ASC : 'ASC' ;
DESC : 'DESC' ;
CASE : 'CASE' ;
WHEN : 'WHEN' ;
THEN : 'THEN' ;
ELSE : 'ELSE' ;
END : 'END' ;
BETWEEN : 'BETWEEN' ;
EXISTS : 'EXISTS' ;

OP : '>=' | '<=' | '<>' | '!=' | '||' | '=' | '<' | '>' | '+' | '-' | '/' | '%' ;

STRING : '\'' ( ~'\'' | '\'\'' )* '\'' ;

INTEGER_VALUE : DIGIT+ ;

DECIMAL_VALUE : DIGIT+ '.' DIGIT* | '.' DIGIT+ ;

IDENTIFIER : (LETTER | '_') (LETTER | DIGIT | '_')* ;

QUOTED_ID : '"' ( ~'"' | '""' )* '"' | '`' ( ~'`' | '``' )* '`' ;

WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;

fragment LETTER : [\p{L}] ;
